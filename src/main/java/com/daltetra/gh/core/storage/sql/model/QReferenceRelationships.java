/*
 * Maps public.reference_relationships for Querydsl SQL as two VARCHAR artifact id paths plus an
 * Object path over a JDBC OTHER json column. The constructor registers all three as non-null.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QReferenceRelationships is a Querydsl query type for QReferenceRelationships
 */
public class QReferenceRelationships extends RelationalPathBase<QReferenceRelationships> {

    private static final long serialVersionUID = 1213395139;

    /**
     * Default instance aliased by the table name; a self-join needs a second instance built with
     * another variable.
     */
    public static final QReferenceRelationships referenceRelationships = new QReferenceRelationships("reference_relationships");

    public final StringPath referenceRelationshipArtifactIdFrom = createString("referenceRelationshipArtifactIdFrom");

    public final StringPath referenceRelationshipArtifactIdTo = createString("referenceRelationshipArtifactIdTo");

    public final SimplePath<Object> referenceRelationshipJson = createSimple("referenceRelationshipJson", Object.class);

    public QReferenceRelationships(String variable) {
        super(QReferenceRelationships.class, PathMetadataFactory.forVariable(variable), "public", "reference_relationships");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(referenceRelationshipArtifactIdFrom, ColumnMetadata.named("reference_relationship_artifact_id_from").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        // The from id is column 1 and the to id column 2; both are marked notNull, so the metadata
        // requires both ends of a row.
        addMetadata(referenceRelationshipArtifactIdTo, ColumnMetadata.named("reference_relationship_artifact_id_to").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(referenceRelationshipJson, ColumnMetadata.named("reference_relationship_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
