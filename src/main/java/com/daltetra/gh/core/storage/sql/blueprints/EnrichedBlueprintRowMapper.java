/*
 * Builds an EnrichedBlueprint from one row that carries the blueprint JSON together with the
 * role-assignment and permission JSON columns. Each column is decoded by JsonColumnRowMapper.parse
 * with its own target class. The three results go to EnrichedBlueprint.build in that order.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import static com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper.parse;

/**
 * Reads the blueprint with its role assignments and permissions, both null when absent.
 */
@Component
public class EnrichedBlueprintRowMapper implements RowMapper<EnrichedBlueprint> {
    @Override
    public EnrichedBlueprint mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The argument order must match the parameters of EnrichedBlueprint.build, and every
        // column read here must be in the query's select list.
        return EnrichedBlueprint.build(
                parse(rs, QBlueprints.blueprints.blueprintJson, Blueprint.class),
                parse(rs, QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson, BlueprintRoleAssignments.class),
                parse(rs, QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson, BlueprintPermissions.class));
    }
}
