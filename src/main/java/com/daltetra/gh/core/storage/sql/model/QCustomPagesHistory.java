/*
 * Maps public.custom_pages_history with two Object-typed paths over JDBC OTHER columns. The
 * constructor registers their metadata, so queries can select and filter them through the static
 * instance or another alias.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QCustomPagesHistory is a Querydsl query type for QCustomPagesHistory
 */
public class QCustomPagesHistory extends RelationalPathBase<QCustomPagesHistory> {

    private static final long serialVersionUID = 636739839;

    public static final QCustomPagesHistory customPagesHistory = new QCustomPagesHistory("custom_pages_history");

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> customPageJson = createSimple("customPageJson", Object.class);

    public QCustomPagesHistory(String variable) {
        super(QCustomPagesHistory.class, PathMetadataFactory.forVariable(variable), "public", "custom_pages_history");
        // Called after the field initializers have run, so both paths are set when registered.
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Nullable, unlike custom_pages.custom_page_json, so history readers must accept a null
        // page json.
        addMetadata(customPageJson, ColumnMetadata.named("custom_page_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
