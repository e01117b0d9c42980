package com.daltetra.gh.core.services.import_export;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.springframework.stereotype.Service;

/**
 * Exports carry the schema version of the instance that made them. The export format has not
 * changed across the schema versions this instance knows, so an export from the same or an older
 * version is read as it is; an export from a newer version is refused.
 */
@Service
public class ExportedEntityMigrationService implements IExportedEntityMigrationService {

    @Override
    public <T> ExportedEntity<T> wrapToExportedEntity(T entity) {
        ExportedEntity<T> exportedEntity = new ExportedEntity<>();
        // The simple class name is what unwrapping compares with the target class, so renaming a
        // class makes older exports of it fail.
        exportedEntity.entityType = entity.getClass().getSimpleName();
        exportedEntity.confVersion = currentConfVersion();
        exportedEntity.productVersion = DKUApp.getDSSVersion().product_version;
        exportedEntity.entity = entity;
        return exportedEntity;
    }

    /**
     * Also accepts the bare entity, without the export wrapper.
     */
    @Override
    public <T> T unwrapAndMigrateExportedEntity(JsonObject exported, Class<T> entityClass) {
        if (exported == null) {
            throw new ValidationException("Nothing to import");
        }
        if (!exported.has("entity")) {
            // Without an "entity" key, the whole object is parsed as the entity, with no type or
            // version check.
            return JSON.parse(exported.toString(), entityClass);
        }
        JsonElement entityType = exported.get("entityType");
        // A missing or null entityType skips the type check.
        if (entityType != null && !entityType.isJsonNull() && !entityClass.getSimpleName().equals(entityType.getAsString())) {
            throw new ValidationException("Expected an export of " + entityClass.getSimpleName() + " but got " + entityType.getAsString());
        }
        JsonElement confVersion = exported.get("confVersion");
        // A missing confVersion is accepted, and an equal one passes. An export at schema 12 is
        // refused by an instance at 11.
        if (confVersion != null && !confVersion.isJsonNull() && confVersion.getAsLong() > currentConfVersion()) {
            throw new ValidationException("Cannot import an export made by a newer version (schema " + confVersion.getAsLong() + ", this instance: " + currentConfVersion() + ")");
        }
        return JSON.parse(exported.get("entity").toString(), entityClass);
    }

    private static long currentConfVersion() {
        // conf_version must parse as a long, or a NumberFormatException is thrown.
        return Long.parseLong(DKUApp.getDSSVersion().conf_version);
    }
}
