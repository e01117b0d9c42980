/*
 * Querydsl table type for public.actions_history, where each row pairs a revision JSON value with
 * an action JSON value. It has no id column of its own.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QActionsHistory is a Querydsl query type for QActionsHistory
 */
public class QActionsHistory extends RelationalPathBase<QActionsHistory> {

    private static final long serialVersionUID = -535655667;

    public static final QActionsHistory actionsHistory = new QActionsHistory("actions_history");

    /**
     * The leading underscore is part of the column name _revision_json, set in addMetadata.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> actionJson = createSimple("actionJson", Object.class);

    public QActionsHistory(String variable) {
        super(QActionsHistory.class, PathMetadataFactory.forVariable(variable), "public", "actions_history");
        addMetadata();
    }

    /**
     * The constructor calls this once per instance, and withIndex records each column's position.
     * Only _revision_json is declared not null, so action_json may hold NULL.
     */
    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(actionJson, ColumnMetadata.named("action_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
