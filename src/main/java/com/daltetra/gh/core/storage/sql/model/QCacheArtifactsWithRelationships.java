/*
 * Maps the SQL table cache_artifacts_with_relationships, by default in schema public, to typed
 * Querydsl paths: three VARCHAR id columns as StringPath, and artifact_json, of JDBC type OTHER,
 * as an untyped Object path. Each constructor passes schema and table to RelationalPathBase and
 * then calls addMetadata. addMetadata binds each path to its column name, position, type, size and
 * a notNull flag, which all four columns carry. The primary key on artifact_id is built from the
 * artifactId path.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QCacheArtifactsWithRelationships is a Querydsl query type for QCacheArtifactsWithRelationships
 */
public class QCacheArtifactsWithRelationships extends RelationalPathBase<QCacheArtifactsWithRelationships> {

    private static final long serialVersionUID = -1871139087;

    public static final QCacheArtifactsWithRelationships cacheArtifactsWithRelationships = new QCacheArtifactsWithRelationships("cache_artifacts_with_relationships");

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    /**
     * Typed SimplePath<Object> because the column's JDBC type is OTHER. The path fixes no Java
     * type, so callers must convert whatever object the driver returns.
     */
    public final SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    /**
     * Must stay below artifactId, because field initializers run in textual order. Placing this
     * line above it would hand createPrimaryKey a null path.
     */
    public final PrimaryKey<QCacheArtifactsWithRelationships> cacheArtifactsWithRelationshipsPkey = createPrimaryKey(artifactId);

    public QCacheArtifactsWithRelationships(String variable) {
        super(QCacheArtifactsWithRelationships.class, PathMetadataFactory.forVariable(variable), "public", "cache_artifacts_with_relationships");
        addMetadata();
    }

    public QCacheArtifactsWithRelationships(String variable, String schema, String table) {
        super(QCacheArtifactsWithRelationships.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QCacheArtifactsWithRelationships(String variable, String schema) {
        super(QCacheArtifactsWithRelationships.class, PathMetadataFactory.forVariable(variable), schema, "cache_artifacts_with_relationships");
        addMetadata();
    }

    /**
     * Copies type and metadata from an existing path, so the new instance keeps that path's alias
     * while schema and table stay at public and the default table name.
     */
    public QCacheArtifactsWithRelationships(Path<? extends QCacheArtifactsWithRelationships> path) {
        super(path.getType(), path.getMetadata(), "public", "cache_artifacts_with_relationships");
        addMetadata();
    }

    public QCacheArtifactsWithRelationships(PathMetadata metadata) {
        super(QCacheArtifactsWithRelationships.class, metadata, "public", "cache_artifacts_with_relationships");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
