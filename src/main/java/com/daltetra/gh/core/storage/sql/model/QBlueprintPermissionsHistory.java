/*
 * Querydsl table type for public.blueprint_permissions_history: a not-null revision JSON column
 * beside a nullable permissions JSON column, with no blueprint id column.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintPermissionsHistory is a Querydsl query type for QBlueprintPermissionsHistory
 */
public class QBlueprintPermissionsHistory extends RelationalPathBase<QBlueprintPermissionsHistory> {

    private static final long serialVersionUID = -150616416;

    public static final QBlueprintPermissionsHistory blueprintPermissionsHistory = new QBlueprintPermissionsHistory("blueprint_permissions_history");

    /**
     * Path for _revision_json; the underscore is kept in the field name.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> blueprintPermissionsJson = createSimple("blueprintPermissionsJson", Object.class);

    public QBlueprintPermissionsHistory(String variable) {
        super(QBlueprintPermissionsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_permissions_history");
        addMetadata();
    }

    /**
     * The permissions column has no notNull here, unlike in blueprint_permissions, so a history
     * row may hold NULL in it; only _revision_json is required.
     */
    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintPermissionsJson, ColumnMetadata.named("blueprint_permissions_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
