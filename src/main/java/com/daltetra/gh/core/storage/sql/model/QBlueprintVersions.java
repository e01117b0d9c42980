/*
 * Maps public.blueprint_versions for Querydsl SQL with two VARCHAR id paths and one Object path
 * over a JDBC OTHER json column. The constructor registers each column's name, position, type and
 * non-null flag, so queries built on these paths serialize to the right SQL.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintVersions is a Querydsl query type for QBlueprintVersions
 */
public class QBlueprintVersions extends RelationalPathBase<QBlueprintVersions> {

    private static final long serialVersionUID = 137292654;

    /**
     * Static default instance, aliased by the table name.
     */
    public static final QBlueprintVersions blueprintVersions = new QBlueprintVersions("blueprint_versions");

    public final StringPath blueprintVersionBlueprintId = createString("blueprintVersionBlueprintId");

    public final SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public final StringPath blueprintVersionVersionId = createString("blueprintVersionVersionId");

    public QBlueprintVersions(String variable) {
        super(QBlueprintVersions.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_versions");
        addMetadata();
    }

    public void addMetadata() {
        // All three columns are marked notNull. The withIndex order is blueprint id 1, version id
        // 2, json 3, independent of field order.
        addMetadata(blueprintVersionBlueprintId, ColumnMetadata.named("blueprint_version_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionJson, ColumnMetadata.named("blueprint_version_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionVersionId, ColumnMetadata.named("blueprint_version_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
