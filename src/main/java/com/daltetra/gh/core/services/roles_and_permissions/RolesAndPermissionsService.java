/*
 * Turns role assignment rules into the roles a caller holds and the permissions those roles grant.
 * Each public method first gathers the rules for its level into one map from role id to a list of
 * rules. A shared fixed-point loop then resolves the held roles, reading groups lazily, and the
 * held roles pick RolePermissions out of the blueprint's permissions. The version and artifact
 * levels pass their field definition ids to the effective permissions; the blueprint level passes
 * an empty set.
 */
package com.daltetra.gh.core.services.roles_and_permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.RolePermissions;
import com.daltetra.gh.core.models.security.UsersContainers;
import com.daltetra.gh.security.GHAuthCtx;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

/**
 * A role is held on an item when one of the rules that give it there names the caller's login,
 * one of the caller's groups, or another role that the caller holds there. On an artifact the
 * rules are those of its blueprint, of its hierarchical ancestors and of the artifact itself.
 */
@Service
public class RolesAndPermissionsService implements IRolesAndPermissionsService {

    @Override
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException {
        return compute(authCtx, rulesOf(enrichedBlueprint.blueprintRoleAssignments, Collections.emptyList()),
                enrichedBlueprint.blueprintPermissions, Collections.emptySet());
    }

    @Override
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException {
        // Uses the same rules as the blueprint level, but the version's field definition ids go
        // into the effective permissions.
        return compute(authCtx, rulesOf(enrichedBlueprintVersion.blueprintRoleAssignments, Collections.emptyList()),
                enrichedBlueprintVersion.blueprintPermissions, enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.keySet());
    }

    @Override
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) throws IOException {
        // The copy keeps the add below from changing the enriched artifact's own ancestor list.
        List<ArtifactRoleAssignments> artifactAssignments = new ArrayList<>(enrichedArtifact.ancestorsRoleAssignments);
        artifactAssignments.add(enrichedArtifact.artifactRoleAssignments);
        return compute(authCtx, rulesOf(enrichedArtifact.blueprintRoleAssignments, artifactAssignments),
                enrichedArtifact.blueprintPermissions, enrichedArtifact.blueprintVersion.fieldDefinitions.keySet());
    }

    /**
     * Merges rules per role id: a role r named by the blueprint and by two artifact assignments
     * gives r -> [blueprintRule, rule1, rule2]. Null assignment objects and null rule maps are
     * skipped, so a blueprint without assignments still yields the artifact rules.
     */
    private static Map<String, List<UsersContainers>> rulesOf(@Nullable BlueprintRoleAssignments blueprintRoleAssignments, List<ArtifactRoleAssignments> artifactRoleAssignments) {
        Map<String, List<UsersContainers>> rules = new HashMap<>();
        if (blueprintRoleAssignments != null && blueprintRoleAssignments.roleAssignmentsRules != null) {
            blueprintRoleAssignments.roleAssignmentsRules.forEach((roleId, rule) -> rules.computeIfAbsent(roleId, k -> new ArrayList<>()).add(rule));
        }
        for (ArtifactRoleAssignments assignments : artifactRoleAssignments) {
            if (assignments != null && assignments.roleAssignmentsRules != null) {
                assignments.roleAssignmentsRules.forEach((roleId, rule) -> rules.computeIfAbsent(roleId, k -> new ArrayList<>()).add(rule));
            }
        }
        return rules;
    }

    private static AssignedRolesAndPermissionsCtx compute(AuthCtx authCtx, Map<String, List<UsersContainers>> rules,
                                                          @Nullable BlueprintPermissions blueprintPermissions, Collection<String> fieldIds) {
        // With a null login no rule can match on users, so only groups and roles can give a role.
        String login = authCtx.getAssociatedDSSUser();
        // Groups are read only when a rule names some.
        Supplier<Set<String>> groups = Suppliers.memoize(() -> groupsOf(authCtx));
        Set<String> heldRoles = new HashSet<>();
        // Roles given to holders of other roles are added until nothing changes, so chains of any
        // length, and cycles, are resolved.
        boolean changed = true;
        // Each pass that goes on has added at least one role, so there are at most one pass per
        // role plus a final pass that adds nothing. This holds whatever order the HashMap iterates
        // in.
        while (changed) {
            changed = false;
            for (Map.Entry<String, List<UsersContainers>> entry : rules.entrySet()) {
                // Roles already held are skipped, and null rules in a role's list are ignored.
                if (!heldRoles.contains(entry.getKey()) && entry.getValue().stream().filter(Objects::nonNull).anyMatch(rule -> names(rule, login, groups, heldRoles))) {
                    heldRoles.add(entry.getKey());
                    changed = true;
                }
            }
        }
        // Held roles with no entry in the blueprint permissions are dropped. With no permissions
        // at all, the list is empty, but the held roles are still returned.
        List<RolePermissions> granted = blueprintPermissions == null || blueprintPermissions.permissions == null ? Collections.emptyList()
                : heldRoles.stream().map(blueprintPermissions.permissions::get).filter(Objects::nonNull).collect(Collectors.toList());
        return AssignedRolesAndPermissionsCtx.build(heldRoles, EffectivePermissionsItem.build(granted, fieldIds));
    }

    /**
     * True when any part names the caller. Groups are fetched only for a non-empty group list, and
     * at most once per compute call thanks to memoize.
     */
    private static boolean names(UsersContainers rule, @Nullable String login, Supplier<Set<String>> groups, Set<String> heldRoles) {
        return (login != null && rule.users != null && rule.users.contains(login))
                || (rule.groups != null && !rule.groups.isEmpty() && rule.groups.stream().anyMatch(groups.get()::contains))
                || (rule.roles != null && rule.roles.stream().anyMatch(heldRoles::contains));
    }

    private static Set<String> groupsOf(AuthCtx authCtx) {
        // Callers that are not groups-aware, or are not a GHAuthCtx, count as members of no group,
        // so group rules never match them.
        if (!authCtx.isGroupsAware() || !(authCtx instanceof GHAuthCtx)) {
            return Collections.emptySet();
        }
        try {
            return ((GHAuthCtx) authCtx).getGroups();
        } catch (DKUSecurityException e) {
            // Wrapped as unchecked because this runs inside the memoized Guava supplier, whose get
            // declares no checked exceptions.
            throw new IllegalStateException("Cannot read the groups of " + authCtx.getIdentifier(), e);
        }
    }
}
