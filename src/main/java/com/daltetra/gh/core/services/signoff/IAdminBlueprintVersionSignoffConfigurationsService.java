/*
 * Declares the admin import of a single sign-off configuration under a given validation behaviour;
 * it returns the stored configuration and fails on security, licence or I/O errors.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig.ValidationBehavior;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;

import java.io.IOException;

public interface IAdminBlueprintVersionSignoffConfigurationsService {
    SignoffConfiguration importSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration signoffConfiguration, ValidationBehavior validationBehavior) throws IOException, DKUSecurityException, LicenseLimitException;
}
