/*
 * Maps the SQL relation view_compute_cache_artifacts_with_relationships, by default in schema
 * public, to typed Querydsl paths for artifact id, blueprint id, version id and an artifact_json
 * value of JDBC type OTHER. Each constructor passes schema and table to RelationalPathBase and
 * then calls addMetadata, which binds the paths to column names, positions, types and sizes. The
 * shared static instance uses the relation name as its alias.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QViewComputeCacheArtifactsWithRelationships is a Querydsl query type for QViewComputeCacheArtifactsWithRelationships
 */
public class QViewComputeCacheArtifactsWithRelationships extends RelationalPathBase<QViewComputeCacheArtifactsWithRelationships> {

    private static final long serialVersionUID = 1538494121;

    public static final QViewComputeCacheArtifactsWithRelationships viewComputeCacheArtifactsWithRelationships = new QViewComputeCacheArtifactsWithRelationships("view_compute_cache_artifacts_with_relationships");

    /**
     * Same columns and positions as QCacheArtifactsWithRelationships, but none are notNull and
     * there is no primary key.
     */
    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    /**
     * SimplePath<Object> follows from the OTHER type: the path fixes no Java type, so callers
     * handle whatever object the driver returns.
     */
    public final SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    public QViewComputeCacheArtifactsWithRelationships(String variable) {
        super(QViewComputeCacheArtifactsWithRelationships.class, PathMetadataFactory.forVariable(variable), "public", "view_compute_cache_artifacts_with_relationships");
        addMetadata();
    }

    /**
     * Points the same paths at another schema and relation name, which works only if that relation
     * has the same column names.
     */
    public QViewComputeCacheArtifactsWithRelationships(String variable, String schema, String table) {
        super(QViewComputeCacheArtifactsWithRelationships.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QViewComputeCacheArtifactsWithRelationships(String variable, String schema) {
        super(QViewComputeCacheArtifactsWithRelationships.class, PathMetadataFactory.forVariable(variable), schema, "view_compute_cache_artifacts_with_relationships");
        addMetadata();
    }

    /**
     * Copies type and metadata from an existing path, keeping its alias while schema and relation
     * stay at public and view_compute_cache_artifacts_with_relationships.
     */
    public QViewComputeCacheArtifactsWithRelationships(Path<? extends QViewComputeCacheArtifactsWithRelationships> path) {
        super(path.getType(), path.getMetadata(), "public", "view_compute_cache_artifacts_with_relationships");
        addMetadata();
    }

    public QViewComputeCacheArtifactsWithRelationships(PathMetadata metadata) {
        super(QViewComputeCacheArtifactsWithRelationships.class, metadata, "public", "view_compute_cache_artifacts_with_relationships");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647));
        // Size 2147483647 is Integer.MAX_VALUE, so no length limit is recorded for any of the four
        // columns.
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
    }

}
