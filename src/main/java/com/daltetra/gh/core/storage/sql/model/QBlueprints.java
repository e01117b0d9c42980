/*
 * Maps public.blueprints for Querydsl SQL as a VARCHAR id path plus an Object path over a JDBC
 * OTHER json column, with column metadata registered by the constructor.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprints is a Querydsl query type for QBlueprints
 */
public class QBlueprints extends RelationalPathBase<QBlueprints> {

    private static final long serialVersionUID = 1100584490;

    public static final QBlueprints blueprints = new QBlueprints("blueprints");

    public final StringPath blueprintId = createString("blueprintId");

    public final SimplePath<Object> blueprintJson = createSimple("blueprintJson", Object.class);

    public QBlueprints(String variable) {
        super(QBlueprints.class, PathMetadataFactory.forVariable(variable), "public", "blueprints");
        // Registers column metadata for this instance; it runs after the field initializers, so
        // the paths it passes are non-null.
        addMetadata();
    }

    public void addMetadata() {
        // Both columns are notNull; size 2147483647 equals Integer.MAX_VALUE.
        addMetadata(blueprintId, ColumnMetadata.named("blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintJson, ColumnMetadata.named("blueprint_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
