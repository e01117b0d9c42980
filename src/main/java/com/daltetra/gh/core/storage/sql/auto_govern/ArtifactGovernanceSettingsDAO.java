/*
 * Stores each artifact's auto-governance configuration as a JSON row through the generic
 * item-based base class, which drives reads, writes and history through these hooks. The same
 * configuration type is both written and read back, with no enriched form. Items are keyed by
 * artifact id, and every change is recorded in a separate history table that holds revision JSON
 * next to a configuration snapshot.
 */
package com.daltetra.gh.core.storage.sql.auto_govern;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.storage.auto_govern.IArtifactGovernanceSettingsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettings;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettingsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ArtifactGovernanceSettingsDAO extends AbstractItemBasedDAO<String, ArtifactAutoGovernanceConfiguration, ArtifactAutoGovernanceConfiguration> implements IArtifactGovernanceSettingsDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-governance-settings");

    /**
     * Spring-injected mapper returned by getRowMapper to rebuild configurations from stored rows.
     */
    @Autowired
    private ArtifactGovernanceSettingsRowMapper artifactGovernanceSettingsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.AUTO_GOVERN_CONFIGURATION;
    }

    @Override
    protected RowMapper<ArtifactAutoGovernanceConfiguration> getRowMapper() {
        return artifactGovernanceSettingsRowMapper;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QArtifactGovernanceSettings.artifactGovernanceSettings;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QArtifactGovernanceSettings.artifactGovernanceSettings.artifactGovernanceSettingsJson;
    }

    @Override
    protected Predicate getIdCondition(String artifactId) {
        // Item rows are found by the artifact id column, and getId below supplies that same value
        // from item.artifactId.
        return QArtifactGovernanceSettings.artifactGovernanceSettings.artifactGovernanceSettingsArtifactId.eq(artifactId);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory.artifactGovernanceSettingsJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        // Names where the id sits inside the stored JSON. It must agree with the field that getId
        // reads, and getIdClass declares that it is a String.
        return new String[]{ "artifactId" };
    }

    @Override
    protected String getId(ArtifactAutoGovernanceConfiguration item) {
        return item.artifactId;
    }
}
