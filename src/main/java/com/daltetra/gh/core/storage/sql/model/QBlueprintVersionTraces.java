/*
 * Maps public.blueprint_version_traces for Querydsl SQL as three VARCHAR id paths and one Object
 * path over a JDBC OTHER json column. Metadata registered in the constructor tells query building
 * each column's name, position and nullability.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintVersionTraces is a Querydsl query type for QBlueprintVersionTraces
 */
public class QBlueprintVersionTraces extends RelationalPathBase<QBlueprintVersionTraces> {

    private static final long serialVersionUID = 568417787;

    /**
     * Shared instance aliased by the table name; joining the table to itself needs another
     * instance with a different variable.
     */
    public static final QBlueprintVersionTraces blueprintVersionTraces = new QBlueprintVersionTraces("blueprint_version_traces");

    public final StringPath blueprintVersionTraceBlueprintId = createString("blueprintVersionTraceBlueprintId");

    public final SimplePath<Object> blueprintVersionTraceJson = createSimple("blueprintVersionTraceJson", Object.class);

    public final StringPath blueprintVersionTraceOriginVersionId = createString("blueprintVersionTraceOriginVersionId");

    public final StringPath blueprintVersionTraceVersionId = createString("blueprintVersionTraceVersionId");

    public QBlueprintVersionTraces(String variable) {
        super(QBlueprintVersionTraces.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_traces");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(blueprintVersionTraceBlueprintId, ColumnMetadata.named("blueprint_version_trace_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionTraceJson, ColumnMetadata.named("blueprint_version_trace_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        // The only column of this table without notNull, so a trace row may have no origin
        // version; SQL equality never matches null, so finding those rows needs an isNull check.
        addMetadata(blueprintVersionTraceOriginVersionId, ColumnMetadata.named("blueprint_version_trace_origin_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        // Position 2 though declared last: the fields are in alphabetical order, while withIndex
        // carries the table order 1 blueprint id, 2 version id, 3 origin version id, 4 json.
        addMetadata(blueprintVersionTraceVersionId, ColumnMetadata.named("blueprint_version_trace_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
