/*
 * Spring bean that maps each result row to BlueprintPermissions by having JsonColumnRowMapper
 * parse the blueprint permissions JSON column, looked up by name; SQL NULL maps to null.
 */
package com.daltetra.gh.core.storage.sql.roles.permissions;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class BlueprintPermissionsRowMapper extends JsonColumnRowMapper<BlueprintPermissions> {
    public BlueprintPermissionsRowMapper() {
        super(QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson, BlueprintPermissions.class);
    }
}
