/*
 * Maps public.roles for Querydsl SQL as a VARCHAR role id path and an Object path over a JDBC
 * OTHER json column. The constructor registers both as non-null.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QRoles is a Querydsl query type for QRoles
 */
public class QRoles extends RelationalPathBase<QRoles> {

    private static final long serialVersionUID = 1204653103;

    /**
     * Shared default instance, aliased by the table name.
     */
    public static final QRoles roles = new QRoles("roles");

    public final StringPath roleId = createString("roleId");

    /**
     * Object-typed because the column's JDBC type is OTHER.
     */
    public final SimplePath<Object> roleJson = createSimple("roleJson", Object.class);

    public QRoles(String variable) {
        super(QRoles.class, PathMetadataFactory.forVariable(variable), "public", "roles");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(roleId, ColumnMetadata.named("role_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(roleJson, ColumnMetadata.named("role_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
