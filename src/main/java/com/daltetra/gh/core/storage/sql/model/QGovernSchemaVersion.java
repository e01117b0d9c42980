/*
 * Maps public.govern_schema_version, a table with a single non-null BIGINT column, exposed as a
 * Long path and registered by the constructor.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QGovernSchemaVersion is a Querydsl query type for QGovernSchemaVersion
 */
public class QGovernSchemaVersion extends RelationalPathBase<QGovernSchemaVersion> {

    private static final long serialVersionUID = 721393188;

    public static final QGovernSchemaVersion governSchemaVersion = new QGovernSchemaVersion("govern_schema_version");

    public final NumberPath<Long> version = createNumber("version", Long.class);

    public QGovernSchemaVersion(String variable) {
        super(QGovernSchemaVersion.class, PathMetadataFactory.forVariable(variable), "public", "govern_schema_version");
        addMetadata();
    }

    public void addMetadata() {
        // Size 19 is the digit count of BIGINT's largest value, 9223372036854775807, which is also
        // Long.MAX_VALUE, so the Long path covers the column's full range.
        addMetadata(version, ColumnMetadata.named("version").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
    }

}
