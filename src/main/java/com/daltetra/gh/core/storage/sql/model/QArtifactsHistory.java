/*
 * Querydsl table type for public.artifacts_history, holding a not-null revision JSON column and a
 * nullable artifact JSON column. It has none of the id columns found in artifacts.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QArtifactsHistory is a Querydsl query type for QArtifactsHistory
 */
public class QArtifactsHistory extends RelationalPathBase<QArtifactsHistory> {

    private static final long serialVersionUID = 1177127849;

    public static final QArtifactsHistory artifactsHistory = new QArtifactsHistory("artifacts_history");

    /**
     * Path for _revision_json, with the underscore kept in the field name.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    public QArtifactsHistory(String variable) {
        super(QArtifactsHistory.class, PathMetadataFactory.forVariable(variable), "public", "artifacts_history");
        addMetadata();
    }

    /**
     * Only _revision_json carries notNull, so artifact_json may be NULL in this table.
     */
    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
