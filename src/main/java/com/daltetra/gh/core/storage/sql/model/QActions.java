/*
 * Querydsl table type for public.actions, with a not-null string id and a not-null JSON action
 * column. DAOs and InstanceActionRowMapper reach the columns through the static actions instance.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QActions is a Querydsl query type for QActions
 */
public class QActions extends RelationalPathBase<QActions> {

    private static final long serialVersionUID = 725039932;

    /**
     * Shared instance aliased actions; a second instance with another variable name is only needed
     * to reference the table twice in one query.
     */
    public static final QActions actions = new QActions("actions");

    public final StringPath actionId = createString("actionId");

    /**
     * Types.OTHER with an Object path leaves the JSON value untyped for Querydsl.
     */
    public final SimplePath<Object> actionJson = createSimple("actionJson", Object.class);

    public QActions(String variable) {
        super(QActions.class, PathMetadataFactory.forVariable(variable), "public", "actions");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(actionId, ColumnMetadata.named("action_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(actionJson, ColumnMetadata.named("action_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
