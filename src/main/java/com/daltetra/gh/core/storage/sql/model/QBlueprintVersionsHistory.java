/*
 * Maps public.blueprint_versions_history as two Object paths over JDBC OTHER columns. Their
 * metadata is registered in the constructor for queries through the static instance or another
 * alias.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintVersionsHistory is a Querydsl query type for QBlueprintVersionsHistory
 */
public class QBlueprintVersionsHistory extends RelationalPathBase<QBlueprintVersionsHistory> {

    /**
     * Fixed serial id for this Serializable path type.
     */
    private static final long serialVersionUID = -1726899553;

    public static final QBlueprintVersionsHistory blueprintVersionsHistory = new QBlueprintVersionsHistory("blueprint_versions_history");

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public QBlueprintVersionsHistory(String variable) {
        super(QBlueprintVersionsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_versions_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Unlike blueprint_versions.blueprint_version_json, not marked notNull, so readers of
        // history rows must accept null.
        addMetadata(blueprintVersionJson, ColumnMetadata.named("blueprint_version_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
