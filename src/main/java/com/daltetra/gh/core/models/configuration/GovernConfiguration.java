package com.daltetra.gh.core.models.configuration;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

/**
 * One item of the instance configuration. There is at most one item of each kind: its JSON "type"
 * is also its id.
 */
@PolyJSON({
        @Mapping(value = DkuInternalSettingsGovernConfiguration.class, type = DkuInternalSettingsGovernConfiguration.TYPE)
})
public abstract class GovernConfiguration {
    public final String type;

    protected GovernConfiguration(String type) {
        this.type = type;
    }

    // The id is the type string, for example dku-internal-settings, so two items of one kind share
    // an id.
    public String getId() {
        return type;
    }
}
