/*
 * Maps public.govern_configuration for Querydsl SQL as a VARCHAR item id path and an Object path
 * over a JDBC OTHER json column. The constructor registers both columns as non-null.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QGovernConfiguration is a Querydsl query type for QGovernConfiguration
 */
public class QGovernConfiguration extends RelationalPathBase<QGovernConfiguration> {

    private static final long serialVersionUID = 1508020349;

    /**
     * Static default instance whose variable matches the table name.
     */
    public static final QGovernConfiguration governConfiguration = new QGovernConfiguration("govern_configuration");

    public final StringPath configurationItemId = createString("configurationItemId");

    public final SimplePath<Object> configurationItemJson = createSimple("configurationItemJson", Object.class);

    public QGovernConfiguration(String variable) {
        super(QGovernConfiguration.class, PathMetadataFactory.forVariable(variable), "public", "govern_configuration");
        addMetadata();
    }

    public void addMetadata() {
        // Size 2147483647 is Integer.MAX_VALUE, so no length limit is recorded for the id column.
        addMetadata(configurationItemId, ColumnMetadata.named("configuration_item_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(configurationItemJson, ColumnMetadata.named("configuration_item_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
