package com.daltetra.gh.core.storage.configuration;

import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IGovernConfigurationDAO extends IItemBasedDAO<String, GovernConfiguration, GovernConfiguration> {
}
