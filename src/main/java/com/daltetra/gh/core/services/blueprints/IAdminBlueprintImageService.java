/*
 * Declares the admin operations on a blueprint image: set it from raw bytes and get back the id it
 * was stored under, or remove it; a null versionId targets the blueprint itself.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IAdminBlueprintImageService {
    String setImage(AuthCtx authCtx, String blueprintId, @Nullable String versionId, byte[] imgBytes) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    void removeImage(AuthCtx authCtx, String blueprintId, @Nullable String versionId) throws IOException, DKUSecurityException;

    /**
     * Unlike removeImage, this performs no permission check, so callers must have authorised the
     * action already.
     */
    void removeImage_NoCheck(String blueprintId, @Nullable String versionId) throws IOException;
}
