// Stand-in for the DIP platform's PasswordEncryptionService: encrypts secrets stored in settings files.
package com.daltetra.dip.security;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;

public interface PasswordEncryptionService {
    String encrypt(DKUSecretAccessCtx ctx, String clearText);

    /** The clear text of an encrypted value; any other value comes back as it is. */
    String decryptIfEncrypted(DKUSecretAccessCtx ctx, String value);
}
