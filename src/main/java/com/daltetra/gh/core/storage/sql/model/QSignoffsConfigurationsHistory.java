/*
 * Querydsl metadata for the public.signoffs_configurations_history table. The table has a revision
 * JSON column at position 1 and a sign-off configuration JSON column at position 2, both of JDBC
 * type OTHER. The constructor registers each column's SQL name, position and type through
 * addMetadata, so paths built from it render the real column names. SignoffsConfigurationsDAO
 * hands the shared static instance and its two paths to its base class as the history table.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QSignoffsConfigurationsHistory is a Querydsl query type for QSignoffsConfigurationsHistory
 */
public class QSignoffsConfigurationsHistory extends RelationalPathBase<QSignoffsConfigurationsHistory> {

    private static final long serialVersionUID = -1676973622;

    /**
     * The query variable and the table share one name, so SQL built on this instance uses the
     * table name as its alias.
     */
    public static final QSignoffsConfigurationsHistory signoffsConfigurationsHistory = new QSignoffsConfigurationsHistory("signoffs_configurations_history");

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> signoffConfigurationJson = createSimple("signoffConfigurationJson", Object.class);

    public QSignoffsConfigurationsHistory(String variable) {
        super(QSignoffsConfigurationsHistory.class, PathMetadataFactory.forVariable(variable), "public", "signoffs_configurations_history");
        addMetadata();
    }

    public void addMetadata() {
        // Only the revision column is declared not null; the configuration column may be NULL in a
        // history row.
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(signoffConfigurationJson, ColumnMetadata.named("signoff_configuration_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
