package com.daltetra.gh.core.models.roles.assignments;

import com.daltetra.gh.core.models.security.UsersContainers;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The roles given on every artifact of a blueprint, by role id.
 */
@UIModel
public class BlueprintRoleAssignments {
    public String blueprintId;
    /**
     * Keyed by role id; each value names who holds that role on the blueprint's artifacts.
     */
    public Map<String, UsersContainers> roleAssignmentsRules = new HashMap<>();
}
