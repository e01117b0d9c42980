/*
 * Querydsl table type for public.artifact_role_assignments, pairing an artifact id string with a
 * JSON role-assignments value; both columns are declared not null.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QArtifactRoleAssignments is a Querydsl query type for QArtifactRoleAssignments
 */
public class QArtifactRoleAssignments extends RelationalPathBase<QArtifactRoleAssignments> {

    private static final long serialVersionUID = -1651577708;

    /**
     * Static instance aliased artifact_role_assignments, the one queries normally use.
     */
    public static final QArtifactRoleAssignments artifactRoleAssignments = new QArtifactRoleAssignments("artifact_role_assignments");

    public final StringPath artifactRoleAssignmentsArtifactId = createString("artifactRoleAssignmentsArtifactId");

    /**
     * Types.OTHER column exposed as an untyped Object path, so parsing the JSON is left to the
     * caller.
     */
    public final SimplePath<Object> artifactRoleAssignmentsJson = createSimple("artifactRoleAssignmentsJson", Object.class);

    public QArtifactRoleAssignments(String variable) {
        super(QArtifactRoleAssignments.class, PathMetadataFactory.forVariable(variable), "public", "artifact_role_assignments");
        addMetadata();
    }

    /**
     * Called from the constructor. withIndex(1) and withIndex(2) record the columns' table
     * positions, and both columns are given the size Integer.MAX_VALUE.
     */
    public void addMetadata() {
        addMetadata(artifactRoleAssignmentsArtifactId, ColumnMetadata.named("artifact_role_assignments_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactRoleAssignmentsJson, ColumnMetadata.named("artifact_role_assignments_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
