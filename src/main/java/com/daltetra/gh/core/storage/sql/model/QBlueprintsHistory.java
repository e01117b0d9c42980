/*
 * Maps public.blueprints_history with two Object-typed paths over JDBC OTHER columns. The
 * constructor registers their names, positions and nullability for queries through the static
 * instance or another alias.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintsHistory is a Querydsl query type for QBlueprintsHistory
 */
public class QBlueprintsHistory extends RelationalPathBase<QBlueprintsHistory> {

    private static final long serialVersionUID = -636348839;

    /**
     * Default instance, aliased by the table name.
     */
    public static final QBlueprintsHistory blueprintsHistory = new QBlueprintsHistory("blueprints_history");

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> blueprintJson = createSimple("blueprintJson", Object.class);

    public QBlueprintsHistory(String variable) {
        super(QBlueprintsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprints_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        // No notNull here, in contrast with _revision_json above, so a history row's blueprint
        // json may be null.
        addMetadata(blueprintJson, ColumnMetadata.named("blueprint_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
