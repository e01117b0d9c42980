package com.daltetra.gh.security.model;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.security.UserBasicService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A global key with the rights of the groups it names, as a member of those groups would have them.
 */
public class GlobalScopePublicAPIKeyWithGroups extends AbstractGlobalScopePublicAPIKey {
    private List<String> groups = new ArrayList<>();

    public List<String> getGroups() {
        return groups;
    }

    @Override
    public boolean isGlobalAdmin() {
        try {
            // Group permissions are looked up at each call, so a change to a group changes the
            // key's rights at once. IOException becomes unchecked because the signature declares
            // none.
            return SpringUtils.getBean(UserBasicService.class).getEffectiveGroupPermissions(groups).isAdmin();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
