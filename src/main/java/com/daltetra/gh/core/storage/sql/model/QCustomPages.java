/*
 * Maps public.custom_pages for Querydsl SQL as a VARCHAR id path and an Object path over a JDBC
 * OTHER json column. The constructor registers both as non-null, at positions 1 and 2.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QCustomPages is a Querydsl query type for QCustomPages
 */
public class QCustomPages extends RelationalPathBase<QCustomPages> {

    private static final long serialVersionUID = 217488544;

    /**
     * Shared default instance; referencing this table twice in one query needs a second instance
     * with its own variable.
     */
    public static final QCustomPages customPages = new QCustomPages("custom_pages");

    public final StringPath customPageId = createString("customPageId");

    public final SimplePath<Object> customPageJson = createSimple("customPageJson", Object.class);

    public QCustomPages(String variable) {
        super(QCustomPages.class, PathMetadataFactory.forVariable(variable), "public", "custom_pages");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(customPageId, ColumnMetadata.named("custom_page_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(customPageJson, ColumnMetadata.named("custom_page_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
