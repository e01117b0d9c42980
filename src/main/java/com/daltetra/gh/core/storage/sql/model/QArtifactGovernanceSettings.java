/*
 * Querydsl table type for public.artifact_governance_settings, which pairs an artifact id string
 * with a JSON settings value. ArtifactGovernanceSettingsRowMapper reads the JSON column through
 * the static instance.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QArtifactGovernanceSettings is a Querydsl query type for QArtifactGovernanceSettings
 */
public class QArtifactGovernanceSettings extends RelationalPathBase<QArtifactGovernanceSettings> {

    private static final long serialVersionUID = 1865445792;

    public static final QArtifactGovernanceSettings artifactGovernanceSettings = new QArtifactGovernanceSettings("artifact_governance_settings");

    /**
     * String path for the artifact id, column 1, declared not null.
     */
    public final StringPath artifactGovernanceSettingsArtifactId = createString("artifactGovernanceSettingsArtifactId");

    /**
     * JSON settings column, declared Types.OTHER and typed as Object, so Querydsl neither converts
     * nor checks its content.
     */
    public final SimplePath<Object> artifactGovernanceSettingsJson = createSimple("artifactGovernanceSettingsJson", Object.class);

    public QArtifactGovernanceSettings(String variable) {
        super(QArtifactGovernanceSettings.class, PathMetadataFactory.forVariable(variable), "public", "artifact_governance_settings");
        addMetadata();
    }

    /**
     * Registers column names, positions, JDBC types and not-null flags. The constructor calls it,
     * so every instance, including one with another alias, carries this metadata.
     */
    public void addMetadata() {
        addMetadata(artifactGovernanceSettingsArtifactId, ColumnMetadata.named("artifact_governance_settings_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactGovernanceSettingsJson, ColumnMetadata.named("artifact_governance_settings_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
