/*
 * Spring bean that turns a result row into ArtifactRoleAssignments: JsonColumnRowMapper finds the
 * artifact role assignments JSON column by its SQL name and parses it into that class, giving null
 * for SQL NULL.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignments;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class ArtifactRoleAssignmentsRowMapper extends JsonColumnRowMapper<ArtifactRoleAssignments> {
    public ArtifactRoleAssignmentsRowMapper() {
        super(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsJson, ArtifactRoleAssignments.class);
    }
}
