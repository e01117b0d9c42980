package com.daltetra.gh.core.models.signoff;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * The state of the sign-off of one workflow step on one artifact; the step's reviewers and
 * approvers are set by the SignoffConfiguration of that step.
 */
@UIModel
public class Signoff {
    public String artifactId;
    public String stepId;
    /**
     * Defaults to NOT_STARTED for a newly built sign-off.
     */
    public Status status = Status.NOT_STARTED;

    public enum Status {
        NOT_STARTED, WAITING_FOR_FEEDBACK, WAITING_FOR_APPROVAL, APPROVED, REJECTED, ABANDONED
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Signoff signoff = (Signoff) o;
        // Status counts, so the same artifact and step at two statuses are different values.
        return Objects.equals(artifactId, signoff.artifactId) && Objects.equals(stepId, signoff.stepId) && status == signoff.status;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals.
        return Objects.hash(artifactId, stepId, status);
    }
}
