/*
 * Imports one sign-off configuration for a workflow step of a blueprint version. It checks, in
 * this order, the architect permission, the designer licence and that the id names a step of the
 * version. It then fills missing lists and filters or rejects unknown users, groups and roles as
 * the validation behaviour says. Finally it stores the configuration as new. Everything runs in
 * one write transaction, and the store is the last step.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.security.UsersContainers;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig.ValidationBehavior;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminBlueprintVersionSignoffConfigurationsService implements IAdminBlueprintVersionSignoffConfigurationsService {
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ICheckPermissionsService checkPermissionsService;
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    @Autowired
    private ISignoffsDataService signoffsDataService;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private IRoleDAO roleDAO;

    /**
     * The configuration must name a step of an existing blueprint version. Its users, groups and
     * roles are checked as the validation behaviour says.
     */
    @Override
    @GHWriteTransaction
    public SignoffConfiguration importSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration signoffConfiguration, ValidationBehavior validationBehavior) throws IOException, DKUSecurityException, LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("import sign-off configuration");

        ValidatorUtils.validateThat(signoffConfiguration != null && signoffConfiguration.id != null && signoffConfiguration.id.blueprintVersionId != null, "signoffConfiguration.id is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(signoffConfiguration.id.stepId), "signoffConfiguration.id.stepId is required");
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(signoffConfiguration.id.blueprintVersionId);
        // The step id is compared by equals with each step definition id in the version's
        // workflow.
        boolean stepExists = enrichedBlueprintVersion.blueprintVersion.workflowDefinition.stepDefinitions.stream()
                .anyMatch(stepDefinition -> signoffConfiguration.id.stepId.equals(stepDefinition.id));
        ValidatorUtils.validateThat(stepExists, "Workflow step " + signoffConfiguration.id.stepId + " does not exist in blueprint version " + signoffConfiguration.id.blueprintVersionId);

        // Missing approvers and feedback groups become empty ones, so both the filtering below and
        // the stored configuration get non-null containers.
        if (signoffConfiguration.feedbackGroups == null) {
            signoffConfiguration.feedbackGroups = new ArrayList<>();
        }
        if (signoffConfiguration.approvers == null) {
            signoffConfiguration.approvers = new UsersContainers();
        }
        // With NONE, names are stored unchecked. Otherwise all group names are read once here and
        // shared by every container check.
        if (validationBehavior != ValidationBehavior.NONE) {
            Set<String> groupNames = usersDAO.listGroupsUnsafe().stream().map(group -> group.name).collect(Collectors.toSet());
            // Suffix added to every error message, naming the configuration id.
            String where = " in the sign-off configuration of " + signoffConfiguration.id;
            validateUsersContainers(signoffConfiguration.approvers, validationBehavior, groupNames, where);
            for (SignoffConfiguration.FeedbackGroup feedbackGroup : signoffConfiguration.feedbackGroups) {
                // A null feedback group goes to validateThat whatever the behaviour, instead of
                // being filtered like an unknown name.
                ValidatorUtils.validateThat(feedbackGroup != null, "A feedback group is empty" + where);
                if (feedbackGroup.reviewers == null) {
                    feedbackGroup.reviewers = new UsersContainers();
                }
                validateUsersContainers(feedbackGroup.reviewers, validationBehavior, groupNames, where);
            }
        }

        // Stored with creation true, so SignoffsDataService refuses an id that already has a
        // configuration instead of overwriting it.
        signoffsDataService.storeSignoffsConfigurations(Collections.singletonList(signoffConfiguration), true);
        // Returns the input object, which now carries the filled and filtered lists.
        return signoffConfiguration;
    }

    /**
     * Replaces each list with its filtered copy: users are looked up one by one, groups are
     * matched against the preloaded names, and roles go through the role DAO.
     */
    private void validateUsersContainers(UsersContainers usersContainers, ValidationBehavior validationBehavior, Set<String> groupNames, String where) throws IOException {
        usersContainers.users = filterKnown(usersContainers.users, validationBehavior, "user", where, login -> usersDAO.getUserOrNullUnsafe(login) != null);
        usersContainers.groups = filterKnown(usersContainers.groups, validationBehavior, "group", where, groupNames::contains);
        usersContainers.roles = filterKnown(usersContainers.roles, validationBehavior, "role", where, roleDAO::exists);
    }

    /**
     * Works like a predicate but may throw IOException, so lookups that throw it can be passed in.
     */
    private interface Known {
        boolean test(String name) throws IOException;
    }

    /**
     * Works on a copy, so a null list becomes empty and the caller's list is left unchanged. A
     * null or unknown name throws under ALL and is removed under any other behaviour. Example: for
     * [a, ghost, null] where only a is known, the result is [a], but under ALL ghost throws first.
     */
    private static List<String> filterKnown(List<String> names, ValidationBehavior validationBehavior, String kind, String where, Known known) throws IOException {
        List<String> kept = names == null ? new ArrayList<>() : new ArrayList<>(names);
        for (Iterator<String> it = kept.iterator(); it.hasNext(); ) {
            String name = it.next();
            if (name == null || !known.test(name)) {
                if (validationBehavior == ValidationBehavior.ALL) {
                    throw new ValidationException("Unknown " + kind + " " + name + where);
                }
                it.remove();
            }
        }
        return kept;
    }
}
