package com.daltetra.gh.core.models.security;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Who a rule applies to: user logins, group names and role ids.
 */
@UIModel
public class UsersContainers {
    /**
     * Each list starts empty, not null, so entries can be added or cleared directly.
     */
    public List<String> users = new ArrayList<>();
    public List<String> groups = new ArrayList<>();
    public List<String> roles = new ArrayList<>();
}
