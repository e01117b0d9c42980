/*
 * Maps public.blueprint_version_traces_history as two Object-typed paths over JDBC OTHER columns,
 * registered in the constructor so queries through the static instance or a new alias can address
 * them.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintVersionTracesHistory is a Querydsl query type for QBlueprintVersionTracesHistory
 */
public class QBlueprintVersionTracesHistory extends RelationalPathBase<QBlueprintVersionTracesHistory> {

    private static final long serialVersionUID = 1577954514;

    public static final QBlueprintVersionTracesHistory blueprintVersionTracesHistory = new QBlueprintVersionTracesHistory("blueprint_version_traces_history");

    /**
     * The Java name keeps the leading underscore of _revision_json; this is the non-null column of
     * the pair.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> blueprintVersionTraceJson = createSimple("blueprintVersionTraceJson", Object.class);

    public QBlueprintVersionTracesHistory(String variable) {
        super(QBlueprintVersionTracesHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_traces_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Left nullable, unlike blueprint_version_traces.blueprint_version_trace_json, so a
        // history row may hold a null trace json.
        addMetadata(blueprintVersionTraceJson, ColumnMetadata.named("blueprint_version_trace_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
