package com.daltetra.gh.core.storage.instance_actions;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IInstanceActionDAO extends IItemBasedDAO<String, InstanceAction, InstanceAction> {
}
