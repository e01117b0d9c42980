/*
 * Maps public.reference_relationships_history with two Object-typed paths over JDBC OTHER columns.
 * The constructor registers them for queries through the static instance or another alias.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QReferenceRelationshipsHistory is a Querydsl query type for QReferenceRelationshipsHistory
 */
public class QReferenceRelationshipsHistory extends RelationalPathBase<QReferenceRelationshipsHistory> {

    private static final long serialVersionUID = 1900711834;

    public static final QReferenceRelationshipsHistory referenceRelationshipsHistory = new QReferenceRelationshipsHistory("reference_relationships_history");

    /**
     * The Java field name keeps the column's leading underscore; it is non-null at position 1.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> referenceRelationshipJson = createSimple("referenceRelationshipJson", Object.class);

    public QReferenceRelationshipsHistory(String variable) {
        super(QReferenceRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), "public", "reference_relationships_history");
        // The field initializers have already run here, so both paths are non-null when
        // registered.
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Nullable, while the same-named column of reference_relationships is notNull, so history
        // readers must accept null.
        addMetadata(referenceRelationshipJson, ColumnMetadata.named("reference_relationship_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
