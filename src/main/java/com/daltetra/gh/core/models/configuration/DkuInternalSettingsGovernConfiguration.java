package com.daltetra.gh.core.models.configuration;

/**
 * Internal settings of the instance; diagDb tells that its database was reloaded from a dump for
 * diagnosis.
 */
public class DkuInternalSettingsGovernConfiguration extends GovernConfiguration {
    public static final String TYPE = "dku-internal-settings";

    /**
     * False unless set, as with any boolean field.
     */
    public boolean diagDb;

    public DkuInternalSettingsGovernConfiguration() {
        // Passing TYPE fixes the id, so every object of this class is the same configuration item.
        super(TYPE);
    }

    public static DkuInternalSettingsGovernConfiguration build(boolean diagDb) {
        DkuInternalSettingsGovernConfiguration configuration = new DkuInternalSettingsGovernConfiguration();
        configuration.diagDb = diagDb;
        return configuration;
    }
}
