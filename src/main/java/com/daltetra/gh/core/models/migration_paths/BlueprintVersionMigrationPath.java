package com.daltetra.gh.core.models.migration_paths;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Declares that artifacts of one blueprint version may be migrated to another version.
 */
@UIModel
public class BlueprintVersionMigrationPath {
    public String id;
    /**
     * Source version; its artifacts may move to the version in to.
     */
    public BlueprintVersionId from;
    public BlueprintVersionId to;
}
