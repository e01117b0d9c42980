/*
 * Maps partial_enriched_artifacts for Querydsl SQL as eleven paths: six VARCHAR ids or names as
 * string paths and five JDBC OTHER columns as Object paths. Unlike the other model types here, a
 * second constructor takes the schema and table name, so the same column layout can be bound to a
 * relation other than public.partial_enriched_artifacts. Both constructors register the same
 * metadata. No column is marked notNull, so any value read through these paths may be null.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QPartialEnrichedArtifacts is a Querydsl query type for QPartialEnrichedArtifacts
 */
public class QPartialEnrichedArtifacts extends RelationalPathBase<QPartialEnrichedArtifacts> {

    private static final long serialVersionUID = -1865963235;

    /**
     * Bound to schema public through the one-argument constructor.
     */
    public static final QPartialEnrichedArtifacts partialEnrichedArtifacts = new QPartialEnrichedArtifacts("partial_enriched_artifacts");

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    public final SimplePath<Object> artifactJsonWithoutRelationships = createSimple("artifactJsonWithoutRelationships", Object.class);

    public final SimplePath<Object> artifactJsonWithRelationships = createSimple("artifactJsonWithRelationships", Object.class);

    public final SimplePath<Object> artifactRoleAssignmentsJson = createSimple("artifactRoleAssignmentsJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    public final SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public final StringPath globalApiKeyMappingApiKeyId = createString("globalApiKeyMappingApiKeyId");

    public final StringPath groupMappingGroupName = createString("groupMappingGroupName");

    /**
     * Object-typed like the json columns, since its column's JDBC type is also OTHER.
     */
    public final SimplePath<Object> signoffs = createSimple("signoffs", Object.class);

    public final StringPath userMappingUserLogin = createString("userMappingUserLogin");

    public QPartialEnrichedArtifacts(String variable) {
        super(QPartialEnrichedArtifacts.class, PathMetadataFactory.forVariable(variable), "public", "partial_enriched_artifacts");
        addMetadata();
    }

    /**
     * Schema and table are passed through unchanged, so the caller chooses the relation; the
     * column metadata is the same as for the default table.
     */
    public QPartialEnrichedArtifacts(String variable, String schema, String table) {
        super(QPartialEnrichedArtifacts.class, PathMetadataFactory.forVariable(variable), schema, table);
        // Also needed in this constructor, so instances bound to another table still carry column
        // names and positions.
        addMetadata();
    }

    public void addMetadata() {
        // Positions run 1 to 11 without gaps: artifact id 1, blueprint id 2, version id 3, the two
        // artifact json columns 4 and 5, signoffs 6, blueprint version json 7, the three mapping
        // columns 8 to 10 and role assignments 11.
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
