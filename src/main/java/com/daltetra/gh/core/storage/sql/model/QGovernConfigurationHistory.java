/*
 * Maps public.govern_configuration_history with two Object-typed paths over JDBC OTHER columns.
 * The constructor registers their metadata for use through the static instance or another alias.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QGovernConfigurationHistory is a Querydsl query type for QGovernConfigurationHistory
 */
public class QGovernConfigurationHistory extends RelationalPathBase<QGovernConfigurationHistory> {

    private static final long serialVersionUID = -241791789;

    public static final QGovernConfigurationHistory governConfigurationHistory = new QGovernConfigurationHistory("govern_configuration_history");

    /**
     * The Java name keeps the column's leading underscore.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> configurationItemJson = createSimple("configurationItemJson", Object.class);

    public QGovernConfigurationHistory(String variable) {
        super(QGovernConfigurationHistory.class, PathMetadataFactory.forVariable(variable), "public", "govern_configuration_history");
        // Runs once per instance, after super and the field initializers.
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Nullable here, unlike govern_configuration.configuration_item_json, so a history row may
        // carry a null item json.
        addMetadata(configurationItemJson, ColumnMetadata.named("configuration_item_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
