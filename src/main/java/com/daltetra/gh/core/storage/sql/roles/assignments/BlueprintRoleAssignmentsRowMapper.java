/*
 * Spring bean that reads the blueprint role assignments JSON column of a row, by its SQL name, and
 * parses it into BlueprintRoleAssignments through JsonColumnRowMapper; a SQL NULL column yields
 * null.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class BlueprintRoleAssignmentsRowMapper extends JsonColumnRowMapper<BlueprintRoleAssignments> {
    public BlueprintRoleAssignmentsRowMapper() {
        super(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson, BlueprintRoleAssignments.class);
    }
}
