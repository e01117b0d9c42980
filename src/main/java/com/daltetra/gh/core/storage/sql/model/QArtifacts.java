/*
 * Querydsl table type for public.artifacts: three not-null string id columns for the artifact, its
 * blueprint and its version, plus the not-null artifact JSON. Fields are listed alphabetically,
 * while the table order comes from withIndex in addMetadata.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QArtifacts is a Querydsl query type for QArtifacts
 */
public class QArtifacts extends RelationalPathBase<QArtifacts> {

    private static final long serialVersionUID = 2017088901;

    public static final QArtifacts artifacts = new QArtifacts("artifacts");

    /**
     * Column artifact_blueprint_id, second in the table.
     */
    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    /**
     * JSON artifact value as Types.OTHER with an Object path, left untyped for Querydsl.
     */
    public final SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    public QArtifacts(String variable) {
        super(QArtifacts.class, PathMetadataFactory.forVariable(variable), "public", "artifacts");
        addMetadata();
    }

    /**
     * Registration order does not set column order. withIndex gives artifact_id position 1,
     * artifact_blueprint_id 2, artifact_version_id 3 and artifact_json 4, so code that relies on
     * positions must follow these indexes.
     */
    public void addMetadata() {
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
