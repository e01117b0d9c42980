/*
 * Maps public.roles_history with two Object-typed paths over JDBC OTHER columns; the constructor
 * registers their names, positions and nullability.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QRolesHistory is a Querydsl query type for QRolesHistory
 */
public class QRolesHistory extends RelationalPathBase<QRolesHistory> {

    private static final long serialVersionUID = -1029755180;

    /**
     * Default instance, aliased by the table name; other aliases need new instances.
     */
    public static final QRolesHistory rolesHistory = new QRolesHistory("roles_history");

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> roleJson = createSimple("roleJson", Object.class);

    public QRolesHistory(String variable) {
        super(QRolesHistory.class, PathMetadataFactory.forVariable(variable), "public", "roles_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Nullable here though roles.role_json is notNull, so history rows may have a null role
        // json.
        addMetadata(roleJson, ColumnMetadata.named("role_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
