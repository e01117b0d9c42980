/*
 * Declares a single read of a blueprint image, selected by blueprint, optional version, optional
 * artifact and size, with a MutableLong holder for the last-modified value.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.apache.commons.lang.mutable.MutableLong;

public interface IBlueprintImageService {

    InputStream getImage(AuthCtx authCtx, String blueprintId, @Nullable String versionId, @Nullable String artifactId, String size, MutableLong lastModified) throws IOException, DKUSecurityException;
}
