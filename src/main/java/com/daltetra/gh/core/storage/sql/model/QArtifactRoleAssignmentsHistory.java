/*
 * Querydsl table type for public.artifact_role_assignments_history: a not-null revision JSON
 * column and a nullable role-assignments JSON column, with no artifact id column.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QArtifactRoleAssignmentsHistory is a Querydsl query type for QArtifactRoleAssignmentsHistory
 */
public class QArtifactRoleAssignmentsHistory extends RelationalPathBase<QArtifactRoleAssignmentsHistory> {

    private static final long serialVersionUID = -1096597072;

    public static final QArtifactRoleAssignmentsHistory artifactRoleAssignmentsHistory = new QArtifactRoleAssignmentsHistory("artifact_role_assignments_history");

    /**
     * Path for the _revision_json column; the leading underscore is kept in the field name.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> artifactRoleAssignmentsJson = createSimple("artifactRoleAssignmentsJson", Object.class);

    public QArtifactRoleAssignmentsHistory(String variable) {
        super(QArtifactRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), "public", "artifact_role_assignments_history");
        addMetadata();
    }

    /**
     * Unlike in artifact_role_assignments, the role-assignments column here has no notNull, so
     * reads must allow NULL; the constructor runs this for each instance.
     */
    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(artifactRoleAssignmentsJson, ColumnMetadata.named("artifact_role_assignments_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
