package com.daltetra.gh.core.services.system;

import java.util.Set;

/**
 * Ids of the blueprints that the system provides and whose artifacts the system maintains: the
 * mappings of users, groups and global API keys.
 */
public class SystemProvidedConstants {
    public static final String USER_MAPPING_BLUEPRINT_ID = "bp.system.user_mapping";
    public static final String GROUP_MAPPING_BLUEPRINT_ID = "bp.system.group_mapping";
    public static final String GLOBAL_API_KEY_MAPPING_BLUEPRINT_ID = "bp.system.global_api_key_mapping";

    /**
     * Set.of gives an immutable set and refuses null or repeated ids, so these three must stay
     * non-null and distinct.
     */
    private static final Set<String> ARTIFACTS_SYSTEM_LOCKED_BLUEPRINT_IDS = Set.of(
            USER_MAPPING_BLUEPRINT_ID, GROUP_MAPPING_BLUEPRINT_ID, GLOBAL_API_KEY_MAPPING_BLUEPRINT_ID);

    public static boolean isArtifactsSystemLockEnabledForBlueprint(String blueprintId) {
        return ARTIFACTS_SYSTEM_LOCKED_BLUEPRINT_IDS.contains(blueprintId);
    }
}
