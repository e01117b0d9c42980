package com.daltetra.gh.core.models.roles.assignments;

import com.daltetra.gh.core.models.security.UsersContainers;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The roles given on one artifact, and on the artifacts below it in the hierarchy, by role id.
 */
@UIModel
public class ArtifactRoleAssignments {
    public String artifactId;
    /**
     * Keyed by role id; each value names the users, groups and roles that receive that role.
     */
    public Map<String, UsersContainers> roleAssignmentsRules = new HashMap<>();
}
