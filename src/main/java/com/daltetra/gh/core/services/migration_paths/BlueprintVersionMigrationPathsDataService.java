/*
 * Lists migration paths by blueprint or by blueprint version, and creates new ones, delegating to
 * the migration path DAO. Each call runs in its own read-only or write transaction. Creation locks
 * both end versions through the blueprint version DAO before the insert, then reads the path back
 * by the id on the object passed in. The import service sets that id when it is blank.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionMigrationPathsDataService implements IBlueprintVersionMigrationPathsDataService {
    @Autowired
    private IBlueprintVersionMigrationPathDAO blueprintVersionMigrationPathDAO;
    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;

    @Override
    @GHReadonlyTransaction
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPathsByRelatedBlueprint(String blueprintId) throws IOException {
        return blueprintVersionMigrationPathDAO.listByRelatedBlueprint(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPathsByRelatedBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        // The analysis service counts this list to report the paths that start or end at a
        // version.
        return blueprintVersionMigrationPathDAO.listByRelatedBlueprintVersion(blueprintVersionId);
    }

    /**
     * Both ends are locked first, so neither version can be deleted while the path is stored.
     */
    @Override
    @GHWriteTransaction
    public BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(BlueprintVersionMigrationPath migrationPath) throws IOException {
        // Locks are taken in from-then-to order, both before the insert.
        blueprintVersionDAO.lock(migrationPath.from);
        blueprintVersionDAO.lock(migrationPath.to);
        blueprintVersionMigrationPathDAO.create(migrationPath);
        // Returns the path as read back from storage, not the object that was passed in.
        return blueprintVersionMigrationPathDAO.getMandatory(migrationPath.id);
    }
}
