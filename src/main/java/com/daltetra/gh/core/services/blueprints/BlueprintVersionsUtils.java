package com.daltetra.gh.core.services.blueprints;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.utils.IdentifiersUtils;

public class BlueprintVersionsUtils {

    /**
     * Only custom versions can be edited, except in a development setup (DSS_DEV=1), as for
     * blueprints.
     */
    public static boolean blueprintVersionIsNotEditable(BlueprintVersionId blueprintVersionId) {
        // getenv returns null when DSS_DEV is unset, and "1".equals(null) is false, so non-custom
        // versions are then not editable.
        return IdentifiersUtils.getSourceFromBlueprintVersionId(blueprintVersionId.versionId) != IdentifiersUtils.ItemSource.CUSTOM
                && !"1".equals(System.getenv("DSS_DEV"));
    }
}
