package com.daltetra.gh.security.model;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

/**
 * A key valid on the whole instance. Its stored form tells the two kinds apart by their fields: a key with
 * "groups" takes its rights from groups, any other carries its own permissions.
 */
public abstract class AbstractGlobalScopePublicAPIKey extends ConfigurablePublicAPIKey {
    public static void registerAdapter() {
        JSON.registerAdapter(AbstractGlobalScopePublicAPIKey.class, new JSON.Adapter<AbstractGlobalScopePublicAPIKey>() {
            @Override
            public AbstractGlobalScopePublicAPIKey deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
                // A JSON null reads as no key.
                if (json == null || json.isJsonNull()) {
                    return null;
                }
                // Non-object JSON throws here. An empty "groups" list still makes a groups key:
                // only an absent or null field gives the legacy kind.
                JsonElement groups = json.getAsJsonObject().get("groups");
                boolean withGroups = groups != null && !groups.isJsonNull();
                return ctx.deserialize(json, withGroups ? GlobalScopePublicAPIKeyWithGroups.class : LegacyGlobalScopePublicAPIKey.class);
            }

            @Override
            public JsonElement serialize(AbstractGlobalScopePublicAPIKey src, Type type, JsonSerializationContext ctx) {
                // Written as its runtime class with no type tag. The fields alone tell the kinds
                // apart on reading.
                return ctx.serialize(src, src.getClass());
            }
        });
    }
}
