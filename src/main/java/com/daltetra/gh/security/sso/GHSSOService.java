/*
 * Builds a fresh sign-on helper at each call from the SSO settings read at that moment, so a
 * change to the general settings shows at the next call. saml, openid and spnego first go through
 * enabledSettings, which throws unless single sign-on is enabled with that very protocol.
 * userMapper reads the remapping rules with no such check, whatever the enabled state.
 */
package com.daltetra.gh.security.sso;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.sso.OpenIDHelper;
import com.daltetra.dip.security.sso.SAMLHelper;
import com.daltetra.dip.security.sso.SSOSettings;
import com.daltetra.dip.security.sso.SSOUserMapper;
import com.daltetra.dip.security.sso.SpnegoHelper;
import com.daltetra.gh.ApplicationConfigurator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands out the sign-on helpers built from the SSO settings of the general settings, read anew at
 * each call. Only the helper of the enabled protocol is handed out; the login mapper always is.
 */
@Service
public class GHSSOService {
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    public SAMLHelper saml() {
        return new SAMLHelper(enabledSettings(SSOSettings.Protocol.SAML).samlParams);
    }

    public OpenIDHelper openid() {
        SSOSettings.OpenIDParams params = enabledSettings(SSOSettings.Protocol.OPENID).openIDParams;
        // The client secret is not decrypted here: the helper gets a supplier, so decryption runs
        // only when the helper calls it, on the params captured at this call.
        return new OpenIDHelper(params, () -> passwordEncryptionService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                        .internalAdminAuthCtx()
                        .field("OpenID client secret")
                        .build(),
                params.clientSecret));
    }

    public SpnegoHelper spnego() {
        // Called only for its check; the returned settings go unused, since SpnegoHelper is built
        // without parameters.
        enabledSettings(SSOSettings.Protocol.SPNEGO);
        return new SpnegoHelper();
    }

    public SSOUserMapper userMapper() {
        return new SSOUserMapper(settings().remappingRules);
    }

    private SSOSettings enabledSettings(SSOSettings.Protocol protocol) {
        SSOSettings settings = settings();
        // The settings must be enabled and the protocol must match. For example, with SAML
        // enabled, a call to openid() throws IllegalArgumentException, and the message names the
        // protocol asked for.
        if (!settings.enabled || settings.protocol != protocol) {
            throw new IllegalArgumentException(protocol + " single sign-on is not enabled");
        }
        return settings;
    }

    /**
     * Read again on every call; this service holds no copy between calls.
     */
    private static SSOSettings settings() {
        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().ssoSettings;
    }
}
