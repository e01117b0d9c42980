package com.daltetra.gh.core.models.import_export;

/**
 * An exported entity with the schema version of the instance that exported it, so that an import
 * can bring it up to the current format.
 */
public class ExportedEntity<T> {
    public String entityType;
    /**
     * Compared with the current schema version to pick which upgrades an import applies.
     */
    public long confVersion;
    public String productVersion;
    public T entity;
}
