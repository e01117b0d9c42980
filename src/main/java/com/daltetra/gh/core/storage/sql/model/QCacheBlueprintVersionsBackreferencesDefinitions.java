/*
 * Maps the SQL table cache_blueprint_versions_backreferences_definitions, by default in schema
 * public, to five typed Querydsl string paths. Each constructor passes schema and table to
 * RelationalPathBase and then calls addMetadata, which ties each path to its column name,
 * position, VARCHAR type and size. The static instance, and any instance built under another
 * alias, share this mapping. Query code can therefore use these columns in select, where and join
 * clauses without writing raw column names.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QCacheBlueprintVersionsBackreferencesDefinitions is a Querydsl query type for QCacheBlueprintVersionsBackreferencesDefinitions
 */
public class QCacheBlueprintVersionsBackreferencesDefinitions extends RelationalPathBase<QCacheBlueprintVersionsBackreferencesDefinitions> {

    private static final long serialVersionUID = 1921032800;

    /**
     * A shared instance aliased by the table's own name. A second alias is needed to reference the
     * table twice in one query.
     */
    public static final QCacheBlueprintVersionsBackreferencesDefinitions cacheBlueprintVersionsBackreferencesDefinitions = new QCacheBlueprintVersionsBackreferencesDefinitions("cache_blueprint_versions_backreferences_definitions");

    public final StringPath backrefBlueprintVersionBlueprintId = createString("backrefBlueprintVersionBlueprintId");

    public final StringPath backrefBlueprintVersionVersionId = createString("backrefBlueprintVersionVersionId");

    public final StringPath backrefFieldId = createString("backrefFieldId");

    public final StringPath refBlueprintId = createString("refBlueprintId");

    public final StringPath refFieldId = createString("refFieldId");

    public QCacheBlueprintVersionsBackreferencesDefinitions(String variable) {
        super(QCacheBlueprintVersionsBackreferencesDefinitions.class, PathMetadataFactory.forVariable(variable), "public", "cache_blueprint_versions_backreferences_definitions");
        addMetadata();
    }

    /**
     * Overrides both schema and table while the column names stay fixed, so it only fits a table
     * that has the same column names.
     */
    public QCacheBlueprintVersionsBackreferencesDefinitions(String variable, String schema, String table) {
        super(QCacheBlueprintVersionsBackreferencesDefinitions.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QCacheBlueprintVersionsBackreferencesDefinitions(String variable, String schema) {
        super(QCacheBlueprintVersionsBackreferencesDefinitions.class, PathMetadataFactory.forVariable(variable), schema, "cache_blueprint_versions_backreferences_definitions");
        addMetadata();
    }

    public QCacheBlueprintVersionsBackreferencesDefinitions(Path<? extends QCacheBlueprintVersionsBackreferencesDefinitions> path) {
        super(path.getType(), path.getMetadata(), "public", "cache_blueprint_versions_backreferences_definitions");
        addMetadata();
    }

    /**
     * Builds from ready PathMetadata, for example one made by PathMetadataFactory.forVariable,
     * with schema and table fixed at public and the default table name.
     */
    public QCacheBlueprintVersionsBackreferencesDefinitions(PathMetadata metadata) {
        super(QCacheBlueprintVersionsBackreferencesDefinitions.class, metadata, "public", "cache_blueprint_versions_backreferences_definitions");
        addMetadata();
    }

    /**
     * All five columns are notNull and no primary key is declared.
     */
    public void addMetadata() {
        // Field order matches withIndex here: the three backref columns take positions 1 to 3,
        // then ref_blueprint_id is 4 and ref_field_id is 5. Each has size Integer.MAX_VALUE, so no
        // length limit is recorded.
        addMetadata(backrefBlueprintVersionBlueprintId, ColumnMetadata.named("backref_blueprint_version_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(backrefBlueprintVersionVersionId, ColumnMetadata.named("backref_blueprint_version_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(backrefFieldId, ColumnMetadata.named("backref_field_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(refBlueprintId, ColumnMetadata.named("ref_blueprint_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(refFieldId, ColumnMetadata.named("ref_field_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
