/*
 * Deletes a blueprint's stored permissions through its DAO, only inside a transaction a caller has
 * already opened, as Propagation.MANDATORY requires.
 */
package com.daltetra.gh.core.services.roles_and_permissions.permissions;

import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintPermissionsDataService implements IBlueprintPermissionsDataService {
    @Autowired
    private IBlueprintPermissionsDAO blueprintPermissionsDAO;

    /**
     * The caller holds the blueprint's locks.
     */
    @Override
    @GHMandatoryTransaction
    public void deleteBlueprintPermissions(String blueprintId) throws IOException {
        blueprintPermissionsDAO.delete(blueprintId);
    }
}
