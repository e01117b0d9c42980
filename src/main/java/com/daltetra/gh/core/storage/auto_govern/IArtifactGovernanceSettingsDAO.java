package com.daltetra.gh.core.storage.auto_govern;

import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IArtifactGovernanceSettingsDAO extends IItemBasedDAO<String, ArtifactAutoGovernanceConfiguration, ArtifactAutoGovernanceConfiguration> {
}
