// Part of the stand-in for the DIP platform's polymorphic JSON: the Gson factory that JSON uses for @PolyJSON classes.
// Writing adds the subclass's "type" value; reading picks the subclass from it.
package com.daltetra.dip.utils.polyjson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class PolyJSONAdapterFactory implements TypeAdapterFactory {
    private static final String TYPE_FIELD = "type";

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        PolyJSON poly = typeToken.getRawType().getAnnotation(PolyJSON.class);
        if (poly == null) {
            return null;
        }
        TypeAdapterFactory self = this;
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Mapping mapping = mappingFor(value.getClass());
                JsonElement tree = delegate(value.getClass()).toJsonTree(value);
                if (tree.isJsonObject() && !tree.getAsJsonObject().has(TYPE_FIELD)) {
                    JsonObject withType = new JsonObject();
                    withType.add(TYPE_FIELD, new JsonPrimitive(mapping.type()));
                    tree.getAsJsonObject().entrySet().forEach(e -> withType.add(e.getKey(), e.getValue()));
                    tree = withType;
                }
                Streams.write(tree, out);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                JsonElement tree = Streams.parse(in);
                JsonElement type = tree.isJsonObject() ? tree.getAsJsonObject().get(TYPE_FIELD) : null;
                if (type == null || type.isJsonNull()) {
                    throw new JsonParseException("Missing '" + TYPE_FIELD + "' in JSON of " + typeToken.getRawType().getSimpleName());
                }
                for (Mapping m : poly.value()) {
                    if (m.type().equals(type.getAsString())) {
                        return (T) delegate(m.value()).fromJsonTree(tree);
                    }
                }
                throw new JsonParseException("Unknown " + typeToken.getRawType().getSimpleName() + " type: " + type.getAsString());
            }

            private Mapping mappingFor(Class<?> clazz) {
                for (Mapping m : poly.value()) {
                    if (m.value().equals(clazz)) {
                        return m;
                    }
                }
                throw new JsonParseException("No JSON type mapped for " + clazz.getName());
            }

            @SuppressWarnings("unchecked")
            private TypeAdapter<Object> delegate(Class<?> clazz) {
                return (TypeAdapter<Object>) gson.getDelegateAdapter(self, TypeToken.get(clazz));
            }
        };
    }
}
