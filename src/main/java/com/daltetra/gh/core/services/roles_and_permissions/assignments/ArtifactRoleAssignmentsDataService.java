/*
 * Reads, creates, updates and deletes the role assignments stored for one artifact, with every
 * public method marked @GHMandatoryTransaction. Create and save share validateAndSave, which
 * checks existence against the requested mode, locks the assignments and their related rows,
 * writes, and then reads the record back. Delete makes the same existence check and takes the same
 * locks before removing the record. The two read methods call the assignments DAO directly and
 * take no locks.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.roles.assignments.IArtifactRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;

import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactRoleAssignmentsDataService implements IArtifactRoleAssignmentsDataService {

    @Autowired private IBlueprintDAO blueprintDAO;
    @Autowired private IBlueprintVersionDAO blueprintVersionDAO;
    @Autowired private IBlueprintVersionTraceDAO blueprintVersionTraceDAO;
    @Autowired private IArtifactRoleAssignmentsDAO artifactRoleAssignmentsDAO;
    @Autowired private IRoleDAO roleDAO;
    @Autowired private IArtifactDAO artifactDAO;

    @Override
    @GHMandatoryTransaction
    public ArtifactRoleAssignments getArtifactRoleAssignments(String artifactId) throws IOException {
        return artifactRoleAssignmentsDAO.getMandatory(artifactId);
    }

    @Nullable
    @Override
    @GHMandatoryTransaction
    public ArtifactRoleAssignments getArtifactRoleAssignmentsOrNull(String artifactId) throws IOException {
        return artifactRoleAssignmentsDAO.getOrNull(artifactId);
    }

    @Override
    @GHMandatoryTransaction
    public ArtifactRoleAssignments createArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException {
        return validateAndSave(artifactRoleAssignments, true);
    }

    @Override
    @GHMandatoryTransaction
    public ArtifactRoleAssignments saveArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException {
        return validateAndSave(artifactRoleAssignments, false);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteArtifactRoleAssignments(String artifactId) throws IOException {
        // The explicit exists check reports a missing record as a ValidationException that names
        // the artifact ID, before getMandatory is reached.
        if(!artifactRoleAssignmentsDAO.exists(artifactId)) throw new ValidationException("Artifact role assignments for artifact ID: " + artifactId + " doesn't exist");
        // The stored record is loaded rather than built from the ID alone, so the locking step can
        // see its role IDs and lock those roles too.
        ArtifactRoleAssignments artifactRoleAssignments = artifactRoleAssignmentsDAO.getMandatory(artifactId);
        lockArtifactRoleAssignmentsAndRelated(artifactRoleAssignments);
        artifactRoleAssignmentsDAO.delete(artifactId);
    }

    private ArtifactRoleAssignments validateAndSave(ArtifactRoleAssignments artifactRoleAssignments, boolean creation) throws IOException {
        // One comparison covers both modes: creation=true with an existing record fails as
        // "already exists", and creation=false with no record fails as "doesn't exist"; the two
        // mismatched pairs continue.
        if(creation == artifactRoleAssignmentsDAO.exists(artifactRoleAssignments.artifactId))
            throw new ValidationException("Artifact role assignments for artifact ID: " + artifactRoleAssignments.artifactId + (creation ? " already exists" : " doesn't exist"));
        // Locks are taken after validation and before the write.
        lockArtifactRoleAssignmentsAndRelated(artifactRoleAssignments);
        if(creation) artifactRoleAssignmentsDAO.create(artifactRoleAssignments);
        else artifactRoleAssignmentsDAO.save(artifactRoleAssignments);
        // The record is re-read so the caller gets what the DAO stored, not the object passed in.
        return artifactRoleAssignmentsDAO.getMandatory(artifactRoleAssignments.artifactId);
    }

    /**
     * Every write path locks through this method, so create, save and delete take locks in the
     * same order: assignments, blueprint, blueprint version, version trace, artifact, then roles.
     */
    private void lockArtifactRoleAssignmentsAndRelated(ArtifactRoleAssignments artifactRoleAssignments) throws IOException {
        artifactRoleAssignmentsDAO.lock(artifactRoleAssignments.artifactId);
        PartialEnrichedArtifact artifact = artifactDAO.getOrNull(artifactRoleAssignments.artifactId);
        // When no artifact is found for the ID, only the assignments lock and the role locks are
        // taken.
        if(artifact != null) {
            blueprintDAO.lock(artifact.artifact.blueprintVersionId.blueprintId);
            blueprintVersionDAO.lock(artifact.artifact.blueprintVersionId);
            blueprintVersionTraceDAO.lock(artifact.artifact.blueprintVersionId);
            artifactDAO.lock(artifactRoleAssignments.artifactId);
        }
        // One lock per key of roleAssignmentsRules; an empty map locks no roles.
        for(String roleId: artifactRoleAssignments.roleAssignmentsRules.keySet()) {
            roleDAO.lock(roleId);
        }
    }

}
