/*
 * Wraps an entity with export metadata and, on import, unwraps and checks such an export back into
 * the entity class.
 */
package com.daltetra.gh.core.services.import_export;

import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.google.gson.JsonObject;

import java.io.IOException;

public interface IExportedEntityMigrationService {
    <T> ExportedEntity<T> wrapToExportedEntity(T entity) throws IOException;

    <T> T unwrapAndMigrateExportedEntity(JsonObject exported, Class<T> entityClass) throws IOException;
}
