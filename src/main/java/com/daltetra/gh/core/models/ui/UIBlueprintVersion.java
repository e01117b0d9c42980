package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

/**
 * A blueprint version as shown in the admin UI, with its blueprint, its status and origin, its
 * sign-off configurations, and what the current user may do on it.
 */
@UIModel
public class UIBlueprintVersion {
    public Blueprint blueprint;
    public BlueprintVersion blueprintVersion;
    public BlueprintVersionTrace blueprintVersionTrace;
    /**
     * Not marked UINullable, unlike the nullable fields of UIBlueprint, so the UI model treats it
     * as always present.
     */
    public List<SignoffConfiguration> signoffsConfigurations;
    /** What the current user may do on it. */
    public EffectivePermissionsItem effectivePermissions;
}
