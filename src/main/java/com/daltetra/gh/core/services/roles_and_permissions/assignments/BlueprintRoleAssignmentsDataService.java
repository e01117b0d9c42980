/*
 * Deletes a blueprint's stored role assignments through its DAO. Because of Propagation.MANDATORY,
 * the call fails unless a caller has already opened a transaction.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintRoleAssignmentsDataService implements IBlueprintRoleAssignmentsDataService {
    @Autowired
    private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;

    /**
     * The caller holds the blueprint's locks.
     */
    @Override
    @GHMandatoryTransaction
    public void deleteBlueprintRoleAssignments(String blueprintId) throws IOException {
        blueprintRoleAssignmentsDAO.delete(blueprintId);
    }
}
