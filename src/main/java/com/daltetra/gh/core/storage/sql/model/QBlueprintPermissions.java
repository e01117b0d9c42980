/*
 * Querydsl table type for public.blueprint_permissions, pairing a blueprint id string with a JSON
 * permissions value, both not null. EnrichedBlueprintRowMapper and
 * EnrichedBlueprintVersionRowMapper read the JSON column through the static instance.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintPermissions is a Querydsl query type for QBlueprintPermissions
 */
public class QBlueprintPermissions extends RelationalPathBase<QBlueprintPermissions> {

    private static final long serialVersionUID = 2145992088;

    public static final QBlueprintPermissions blueprintPermissions = new QBlueprintPermissions("blueprint_permissions");

    public final StringPath blueprintPermissionsBlueprintId = createString("blueprintPermissionsBlueprintId");

    /**
     * Types.OTHER with an Object path, so the permissions JSON reaches callers unconverted.
     */
    public final SimplePath<Object> blueprintPermissionsJson = createSimple("blueprintPermissionsJson", Object.class);

    public QBlueprintPermissions(String variable) {
        super(QBlueprintPermissions.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_permissions");
        addMetadata();
    }

    /**
     * Invoked from the constructor, so each instance, whatever its alias, gets the column names,
     * positions 1 and 2, and the not-null flags.
     */
    public void addMetadata() {
        addMetadata(blueprintPermissionsBlueprintId, ColumnMetadata.named("blueprint_permissions_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintPermissionsJson, ColumnMetadata.named("blueprint_permissions_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
