/*
 * Querydsl table type for public.artifact_governance_settings_history, which stores a revision
 * JSON value alongside a settings JSON value. It has no artifact id column.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QArtifactGovernanceSettingsHistory is a Querydsl query type for QArtifactGovernanceSettingsHistory
 */
public class QArtifactGovernanceSettingsHistory extends RelationalPathBase<QArtifactGovernanceSettingsHistory> {

    private static final long serialVersionUID = -1058034379;

    public static final QArtifactGovernanceSettingsHistory artifactGovernanceSettingsHistory = new QArtifactGovernanceSettingsHistory("artifact_governance_settings_history");

    /**
     * Maps to the not-null _revision_json column; the underscore stays part of the Java name.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> artifactGovernanceSettingsJson = createSimple("artifactGovernanceSettingsJson", Object.class);

    public QArtifactGovernanceSettingsHistory(String variable) {
        super(QArtifactGovernanceSettingsHistory.class, PathMetadataFactory.forVariable(variable), "public", "artifact_governance_settings_history");
        addMetadata();
    }

    /**
     * Unlike in artifact_governance_settings, the settings JSON column here lacks notNull, so rows
     * may carry NULL in it. Both columns are Types.OTHER with the same size, and the constructor
     * runs this for every instance.
     */
    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(artifactGovernanceSettingsJson, ColumnMetadata.named("artifact_governance_settings_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
