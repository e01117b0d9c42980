package com.daltetra.gh.core.models.blueprints;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

/**
 * Status of a blueprint version and the version of the same blueprint it was created from.
 */
@UIModel
public class BlueprintVersionTrace {
    public BlueprintVersionId blueprintVersionId;
    public BlueprintVersionStatus status;
    /**
     * Null when the version was not created from another version.
     */
    @UINullable
    public String originVersionId;
}
