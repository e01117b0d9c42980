/*
 * Spring component mapping rows of the actions table to InstanceAction objects from its
 * action_json column.
 */
package com.daltetra.gh.core.storage.sql.instance_actions;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.storage.sql.model.QActions;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class InstanceActionRowMapper extends JsonColumnRowMapper<InstanceAction> {
    public InstanceActionRowMapper() {
        // QActions declares action_json as not null.
        super(QActions.actions.actionJson, InstanceAction.class);
    }
}
