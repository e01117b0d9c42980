/*
 * Spring component mapping each row to an ArtifactAutoGovernanceConfiguration read from the
 * artifact_governance_settings_json column through JsonColumnRowMapper.
 */
package com.daltetra.gh.core.storage.sql.auto_govern;

import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettings;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class ArtifactGovernanceSettingsRowMapper extends JsonColumnRowMapper<ArtifactAutoGovernanceConfiguration> {
    public ArtifactGovernanceSettingsRowMapper() {
        // Queries used with this mapper need that column in their select list.
        super(QArtifactGovernanceSettings.artifactGovernanceSettings.artifactGovernanceSettingsJson, ArtifactAutoGovernanceConfiguration.class);
    }
}
