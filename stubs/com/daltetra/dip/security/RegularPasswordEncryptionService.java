// Stand-in for the DIP platform's RegularPasswordEncryptionService: AES-256-GCM with a random IV per value, under the
// key that generate-crypto-key writes to DIP_HOME/config/secret-key. An encrypted value reads "e:AES:" + base64(IV + cipher text).
package com.daltetra.dip.security;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegularPasswordEncryptionService implements PasswordEncryptionService {
    private static final DKULogger logger = DKULogger.getLogger("dku.security.crypto");

    public static final String PREFIX = "e:AES:";
    public static final RelFile KEY_FILE = RelFile.fromPath("secret-key");
    private static final int KEY_BYTES = 32;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    @Autowired
    private TransactionService transactionService;

    /** Writes a new random key in the given write transaction; values encrypted under the previous key can no longer be read. */
    public static void generateKey(RWTransactionRef t) throws IOException {
        byte[] key = new byte[KEY_BYTES];
        random.nextBytes(key);
        t.writeBytes(KEY_FILE, Base64.getEncoder().encode(key));
    }

    private SecretKeySpec readKey() {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            if (!t.isFile(KEY_FILE)) {
                throw new IllegalStateException("No encryption key in DIP_HOME/config/" + KEY_FILE + ", run 'dku generate-crypto-key' first");
            }
            byte[] key = Base64.getDecoder().decode(new String(t.readBytes(KEY_FILE), StandardCharsets.US_ASCII).trim());
            return new SecretKeySpec(key, "AES");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the encryption key", e);
        }
    }

    @Override
    public String encrypt(DKUSecretAccessCtx ctx, String clearText) {
        logger.debug("Secret " + ctx);
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, readKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    @Override
    public String decryptIfEncrypted(DKUSecretAccessCtx ctx, String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        logger.debug("Secret " + ctx);
        try {
            byte[] in = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            if (in.length <= IV_BYTES) {
                throw new IllegalArgumentException("Encrypted value is too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, readKey(), new GCMParameterSpec(TAG_BITS, Arrays.copyOf(in, IV_BYTES)));
            return new String(cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot decrypt the " + ctx.field + " value: it was not encrypted with the current key or is damaged", e);
        }
    }
}
