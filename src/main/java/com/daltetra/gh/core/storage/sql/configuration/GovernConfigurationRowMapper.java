/*
 * Spring component mapping each row to a GovernConfiguration parsed from the configuration item
 * JSON column.
 */
package com.daltetra.gh.core.storage.sql.configuration;

import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.storage.sql.model.QGovernConfiguration;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class GovernConfigurationRowMapper extends JsonColumnRowMapper<GovernConfiguration> {
    public GovernConfigurationRowMapper() {
        // Queries that use this mapper must select this column.
        super(QGovernConfiguration.governConfiguration.configurationItemJson, GovernConfiguration.class);
    }
}
