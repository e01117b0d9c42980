/*
 * Querydsl metadata for the public._history_revisions table. It maps a BIGINT revision id to a
 * Long path at position 1 and a revision JSON column of type OTHER at position 2, both declared
 * not null. The constructor calls addMetadata so each path renders its snake_case SQL column name.
 * HistoryRevisions is a shared ready-made instance.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * Q_historyRevisions is a Querydsl query type for Q_historyRevisions
 */
public class Q_historyRevisions extends RelationalPathBase<Q_historyRevisions> {

    private static final long serialVersionUID = -1724753711;

    public static final Q_historyRevisions HistoryRevisions = new Q_historyRevisions("_history_revisions");

    /**
     * Typed Long, so any BIGINT id fits without narrowing.
     */
    public final NumberPath<Long> revisionId = createNumber("revisionId", Long.class);

    public final SimplePath<Object> revisionJson = createSimple("revisionJson", Object.class);

    public Q_historyRevisions(String variable) {
        super(Q_historyRevisions.class, PathMetadataFactory.forVariable(variable), "public", "_history_revisions");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(revisionId, ColumnMetadata.named("revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(revisionJson, ColumnMetadata.named("revision_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
