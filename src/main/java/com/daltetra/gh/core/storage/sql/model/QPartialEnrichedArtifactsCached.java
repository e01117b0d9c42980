/*
 * Maps the SQL relation partial_enriched_artifacts_cached, by default in schema public, to eleven
 * typed Querydsl paths: six VARCHAR columns as StringPath and five JDBC OTHER columns as
 * SimplePath<Object>. Each constructor passes schema and table to RelationalPathBase and then
 * calls addMetadata, which binds every path to its column name, position, type and size. No column
 * is marked notNull and no primary key is declared, so nothing in the metadata rules out null in
 * any column or gives queries a key.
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
 * QPartialEnrichedArtifactsCached is a Querydsl query type for QPartialEnrichedArtifactsCached
 */
public class QPartialEnrichedArtifactsCached extends RelationalPathBase<QPartialEnrichedArtifactsCached> {

    private static final long serialVersionUID = -78080093;

    /**
     * A shared, ready-made instance whose alias equals the relation name.
     */
    public static final QPartialEnrichedArtifactsCached partialEnrichedArtifactsCached = new QPartialEnrichedArtifactsCached("partial_enriched_artifacts_cached");

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    /**
     * This path and the other Object paths down to signoffs carry no Java type beyond Object, so
     * callers must cast or parse what the driver returns.
     */
    public final SimplePath<Object> artifactJsonWithoutRelationships = createSimple("artifactJsonWithoutRelationships", Object.class);

    public final SimplePath<Object> artifactJsonWithRelationships = createSimple("artifactJsonWithRelationships", Object.class);

    public final SimplePath<Object> artifactRoleAssignmentsJson = createSimple("artifactRoleAssignmentsJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    public final SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public final StringPath globalApiKeyMappingApiKeyId = createString("globalApiKeyMappingApiKeyId");

    public final StringPath groupMappingGroupName = createString("groupMappingGroupName");

    public final SimplePath<Object> signoffs = createSimple("signoffs", Object.class);

    public final StringPath userMappingUserLogin = createString("userMappingUserLogin");

    /**
     * addMetadata runs in the constructor body, after the field initializers, so every path it
     * registers already exists.
     */
    public QPartialEnrichedArtifactsCached(String variable) {
        super(QPartialEnrichedArtifactsCached.class, PathMetadataFactory.forVariable(variable), "public", "partial_enriched_artifacts_cached");
        addMetadata();
    }

    public QPartialEnrichedArtifactsCached(String variable, String schema, String table) {
        super(QPartialEnrichedArtifactsCached.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QPartialEnrichedArtifactsCached(String variable, String schema) {
        super(QPartialEnrichedArtifactsCached.class, PathMetadataFactory.forVariable(variable), schema, "partial_enriched_artifacts_cached");
        addMetadata();
    }

    /**
     * Copies type and metadata from another path, keeping its alias while schema and table fall
     * back to public and partial_enriched_artifacts_cached.
     */
    public QPartialEnrichedArtifactsCached(Path<? extends QPartialEnrichedArtifactsCached> path) {
        super(path.getType(), path.getMetadata(), "public", "partial_enriched_artifacts_cached");
        addMetadata();
    }

    public QPartialEnrichedArtifactsCached(PathMetadata metadata) {
        super(QPartialEnrichedArtifactsCached.class, metadata, "public", "partial_enriched_artifacts_cached");
        addMetadata();
    }

    public void addMetadata() {
        // Column positions run as follows: artifact_id 1, artifact_blueprint_id 2 and
        // artifact_version_id 3, then the two artifact JSON columns at 4 and 5. After them come
        // signoffs 6, blueprint_version_json 7, the user, group and API key mapping columns at 8
        // to 10, and artifact_role_assignments_json 11.
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactJsonWithoutRelationships, ColumnMetadata.named("artifact_json_without_relationships").withIndex(4).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactJsonWithRelationships, ColumnMetadata.named("artifact_json_with_relationships").withIndex(5).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactRoleAssignmentsJson, ColumnMetadata.named("artifact_role_assignments_json").withIndex(11).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintVersionJson, ColumnMetadata.named("blueprint_version_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(globalApiKeyMappingApiKeyId, ColumnMetadata.named("global_api_key_mapping_api_key_id").withIndex(10).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(groupMappingGroupName, ColumnMetadata.named("group_mapping_group_name").withIndex(9).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(signoffs, ColumnMetadata.named("signoffs").withIndex(6).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(userMappingUserLogin, ColumnMetadata.named("user_mapping_user_login").withIndex(8).ofType(Types.VARCHAR).withSize(2147483647));
    }

}
