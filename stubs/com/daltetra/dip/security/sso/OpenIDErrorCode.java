// Stand-in for the DIP platform's OpenIDErrorCode: codes of the OpenID sign-on errors.
package com.daltetra.dip.security.sso;

public enum OpenIDErrorCode {
    ERR_OPENID_PKCE_CODE_VERIFIER_MISSING,
    ERR_OPENID_INVALID_STATE,
    ERR_OPENID_TOKEN_EXCHANGE_FAILED,
    ERR_OPENID_NO_IDENTIFIER_CLAIM
}
