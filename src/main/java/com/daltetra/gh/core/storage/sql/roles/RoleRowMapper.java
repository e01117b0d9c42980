/*
 * Spring bean that maps a row to a Role by parsing the role JSON column through
 * JsonColumnRowMapper; SQL NULL gives null.
 */
package com.daltetra.gh.core.storage.sql.roles;

import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.storage.sql.model.QRoles;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class RoleRowMapper extends JsonColumnRowMapper<Role> {
    public RoleRowMapper() {
        super(QRoles.roles.roleJson, Role.class);
    }
}
