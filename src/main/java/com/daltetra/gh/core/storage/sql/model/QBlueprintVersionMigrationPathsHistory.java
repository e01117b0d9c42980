/*
 * Maps public.blueprint_version_migration_paths_history as two Object-typed paths over JDBC OTHER
 * columns. The constructor registers their metadata, so queries through the static instance or
 * another alias can select and filter them.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintVersionMigrationPathsHistory is a Querydsl query type for QBlueprintVersionMigrationPathsHistory
 */
public class QBlueprintVersionMigrationPathsHistory extends RelationalPathBase<QBlueprintVersionMigrationPathsHistory> {

    private static final long serialVersionUID = -932587849;

    public static final QBlueprintVersionMigrationPathsHistory blueprintVersionMigrationPathsHistory = new QBlueprintVersionMigrationPathsHistory("blueprint_version_migration_paths_history");

    /**
     * The Java name keeps the column's leading underscore; this is the non-null column of the
     * pair.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> blueprintVersionMigrationJson = createSimple("blueprintVersionMigrationJson", Object.class);

    public QBlueprintVersionMigrationPathsHistory(String variable) {
        super(QBlueprintVersionMigrationPathsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_migration_paths_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Has no notNull, unlike the same column in blueprint_version_migration_paths, so code
        // reading history rows must handle a null json value.
        addMetadata(blueprintVersionMigrationJson, ColumnMetadata.named("blueprint_version_migration_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
