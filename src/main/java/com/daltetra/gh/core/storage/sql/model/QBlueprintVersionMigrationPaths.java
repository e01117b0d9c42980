/*
 * Maps the public.blueprint_version_migration_paths table for Querydsl SQL queries. A shared
 * static instance, or any instance built with another variable, exposes one typed path per column.
 * The constructor registers each path's column name, position, JDBC type and nullability, so
 * queries built on these paths serialize to the right SQL. Five columns are VARCHAR string paths;
 * the json column is an Object path because its JDBC type is OTHER.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintVersionMigrationPaths is a Querydsl query type for QBlueprintVersionMigrationPaths
 */
public class QBlueprintVersionMigrationPaths extends RelationalPathBase<QBlueprintVersionMigrationPaths> {

    /**
     * Pins the serialized form, since RelationalPathBase instances are Serializable; changing it
     * breaks deserialization of instances serialized earlier.
     */
    private static final long serialVersionUID = -278511696;

    /**
     * Default instance whose variable equals the table name; a query that needs this table twice
     * must build a second instance with another variable.
     */
    public static final QBlueprintVersionMigrationPaths blueprintVersionMigrationPaths = new QBlueprintVersionMigrationPaths("blueprint_version_migration_paths");

    public final StringPath blueprintVersionMigrationBlueprintIdFrom = createString("blueprintVersionMigrationBlueprintIdFrom");

    public final StringPath blueprintVersionMigrationBlueprintIdTo = createString("blueprintVersionMigrationBlueprintIdTo");

    public final SimplePath<Object> blueprintVersionMigrationJson = createSimple("blueprintVersionMigrationJson", Object.class);

    public final StringPath blueprintVersionMigrationPathId = createString("blueprintVersionMigrationPathId");

    public final StringPath blueprintVersionMigrationVersionIdFrom = createString("blueprintVersionMigrationVersionIdFrom");

    public final StringPath blueprintVersionMigrationVersionIdTo = createString("blueprintVersionMigrationVersionIdTo");

    public QBlueprintVersionMigrationPaths(String variable) {
        super(QBlueprintVersionMigrationPaths.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_migration_paths");
        // Java runs the field initializers right after super returns, so every path passed to
        // addMetadata here is already non-null.
        addMetadata();
    }

    public void addMetadata() {
        // Size 2147483647 is Integer.MAX_VALUE, so no length bound is recorded. withIndex gives
        // the column's table position, so this column is position 2 while the path id, declared
        // fourth, is position 1.
        addMetadata(blueprintVersionMigrationBlueprintIdFrom, ColumnMetadata.named("blueprint_version_migration_blueprint_id_from").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationBlueprintIdTo, ColumnMetadata.named("blueprint_version_migration_blueprint_id_to").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationJson, ColumnMetadata.named("blueprint_version_migration_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationPathId, ColumnMetadata.named("blueprint_version_migration_path_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationVersionIdFrom, ColumnMetadata.named("blueprint_version_migration_version_id_from").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationVersionIdTo, ColumnMetadata.named("blueprint_version_migration_version_id_to").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
