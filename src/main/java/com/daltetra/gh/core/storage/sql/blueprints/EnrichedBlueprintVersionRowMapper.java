/*
 * Builds an EnrichedBlueprintVersion from one row holding six JSON columns: blueprint, blueprint
 * version, version trace, sign-off configurations, role assignments and permissions. Each column
 * is decoded by JsonColumnRowMapper.parse. Five of them use a plain class. The sign-off column
 * uses a Gson TypeToken, so the generic List<SignoffConfiguration> keeps its element type at
 * runtime. The set of columns has to stay in step with the query that feeds this mapper.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;
import com.daltetra.gh.core.storage.sql.signoff.SignoffsConfigurationsDAO;
import com.google.gson.reflect.TypeToken;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import static com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper.parse;

/**
 * Reads the columns that BlueprintVersionDAO's base query selects.
 */
@Component
public class EnrichedBlueprintVersionRowMapper implements RowMapper<EnrichedBlueprintVersion> {
    @Override
    public EnrichedBlueprintVersion mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The sign-off column comes from a SignoffsConfigurationsDAO constant instead of a table
        // path. build receives the six values by position, so their order must follow its
        // parameter list.
        return EnrichedBlueprintVersion.build(
                parse(rs, QBlueprints.blueprints.blueprintJson, Blueprint.class),
                parse(rs, QBlueprintVersions.blueprintVersions.blueprintVersionJson, BlueprintVersion.class),
                parse(rs, QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceJson, BlueprintVersionTrace.class),
                parse(rs, SignoffsConfigurationsDAO.SIGNOFFS_CONFIGURATIONS_COLUMN, new TypeToken<List<SignoffConfiguration>>() {}.getType()),
                parse(rs, QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson, BlueprintRoleAssignments.class),
                parse(rs, QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson, BlueprintPermissions.class));
    }
}
