/*
 * Sign-off settings of one workflow step, keyed by blueprint version and step id, with reviewer
 * groups and approvers given as users containers. withoutUsers strips the individual user logins
 * but keeps groups and roles, and it changes the same instance that it returns.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.security.UsersContainers;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The sign-off of one workflow step of a blueprint version: the feedback groups that review it
 * and who gives the final approval.
 */
@UIModel
public class SignoffConfiguration {
    public SignoffConfigurationId id;
    public List<FeedbackGroup> feedbackGroups = new ArrayList<>();
    public UsersContainers approvers = new UsersContainers();

    /**
     * This edits the object in place and returns it, so every holder of this instance sees the
     * cleared lists.
     */
    public SignoffConfiguration withoutUsers() {
        approvers.users.clear();
        // For each group only reviewers.users is cleared. The group id, the name, and the reviewer
        // groups and roles stay.
        feedbackGroups.forEach(feedbackGroup -> feedbackGroup.reviewers.users.clear());
        return this;
    }

    @UIModel
    public static class SignoffConfigurationId {
        public BlueprintVersionId blueprintVersionId;
        public String stepId;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            SignoffConfigurationId that = (SignoffConfigurationId) o;
            // Both parts must match, so the same step id under two blueprint versions gives two
            // distinct keys.
            return Objects.equals(blueprintVersionId, that.blueprintVersionId) && Objects.equals(stepId, that.stepId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(blueprintVersionId, stepId);
        }

        @Override
        public String toString() {
            // The parts are joined with a slash, and the version part uses BlueprintVersionId's
            // own toString.
            return blueprintVersionId + "/" + stepId;
        }
    }

    @UIModel
    public static class FeedbackGroup {
        /**
         * Identifies the group within the configuration; name is the label shown.
         */
        public String id;
        public String name;
        public UsersContainers reviewers = new UsersContainers();
    }
}
