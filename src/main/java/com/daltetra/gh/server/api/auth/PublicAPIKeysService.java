/*
 * Keeps API keys in two places: a map in this process of admin keys by label, and the JSON file,
 * which is read again at each lookup and rewritten whole at each change. A lookup checks the map
 * first, then the file's global keys, then its personal keys. A secret matches an entry holding it
 * in plain form byte for byte, or an entry holding only a hash by the hex SHA-256 of the given
 * secret. read, write, createAdminKey and enableHashedKeys are synchronized on the service, so
 * within one instance a read-modify-write cycle is not interleaved with another.
 */
package com.daltetra.gh.server.api.auth;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.PersonalPublicAPIKey;
import com.google.common.hash.Hashing;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * API keys, stored in DIP_HOME/config/public-apikeys.json. Once hashing is enabled, the file keeps only a hash
 * of each secret. A request carries its key in the Authorization header, as "Bearer SECRET".
 */
@Service
public class PublicAPIKeysService {
    /**
     * The file's layout. hashKeys governs keys added after it is set; enableHashedKeys also hashes
     * the keys already stored.
     */
    public static class APIKeysFile {
        public boolean hashKeys;
        public List<AbstractGlobalScopePublicAPIKey> globalKeys = new ArrayList<>();
        public List<PersonalPublicAPIKey> personalKeys = new ArrayList<>();
    }

    /** Keys that live only in this process, by label */
    private final Map<String, PublicAPIKey> inMemoryKeys = new ConcurrentHashMap<>();

    private File file() {
        return DKUApp.getFile("config", "public-apikeys.json");
    }

    private synchronized APIKeysFile read() throws IOException {
        File f = file();
        // A missing file reads as empty with hashKeys false, so the first createAdminKey creates
        // it.
        if (!f.isFile()) {
            return new APIKeysFile();
        }
        APIKeysFile ret = JSON.parse(Files.readString(f.toPath(), StandardCharsets.UTF_8), APIKeysFile.class);
        // A parsed list may be null (for instance, one written as null); replacing it lets callers
        // add to it and stream it without checks.
        if (ret.globalKeys == null) ret.globalKeys = new ArrayList<>();
        if (ret.personalKeys == null) ret.personalKeys = new ArrayList<>();
        return ret;
    }

    private synchronized void write(APIKeysFile content) throws IOException {
        File f = file();
        // The whole content replaces the file through NativeFS, with atomic writing turned on.
        NativeFS.from(f.getParentFile()).atomicWrite(true).build().writeObject(f.getName(), content);
    }

    private static Stream<PublicAPIKey> allKeys(APIKeysFile content) {
        return Stream.concat(content.globalKeys.stream(), content.personalKeys.stream());
    }

    public PublicAPIKey getKeyById(String id) throws IOException {
        // In-memory keys come first; since their id is their label, a file key with the same id is
        // shadowed.
        PublicAPIKey inMemory = inMemoryKeys.values().stream().filter(k -> k.id.equals(id)).findFirst().orElse(null);
        if (inMemory != null) {
            return inMemory;
        }
        // id.equals on the argument skips stored keys that have no id instead of failing on them.
        return allKeys(read()).filter(k -> id.equals(k.id)).findFirst().orElse(null);
    }

    /**
     * An admin key kept in this process only, made once per label and never written to the file
     */
    public PublicAPIKey getInMemoryAPIKey(String createdBy, String label, String description) {
        // computeIfAbsent makes the key once per label; later calls return the same key and ignore
        // their createdBy and description.
        return inMemoryKeys.computeIfAbsent(label, l -> {
            LegacyGlobalScopePublicAPIKey key = newAdminKey(createdBy, l, description);
            // The random id set by newAdminKey is replaced by the label, so getKeyById(label)
            // finds this key.
            key.id = l;
            return key;
        });
    }

    private static LegacyGlobalScopePublicAPIKey newAdminKey(String createdBy, String label, String description) {
        LegacyGlobalScopePublicAPIKey key = new LegacyGlobalScopePublicAPIKey();
        // Full admin global permissions, a 12-character alphanumeric id and a 32-character
        // alphanumeric secret, both from a secure random source.
        key.setGlobalPermissions(new UsersDAO.GroupPermissions().withAdmin(true));
        key.id = randomString(12);
        key.key = randomString(32);
        key.label = label;
        key.description = description;
        key.createdBy = createdBy;
        key.createdOn = System.currentTimeMillis();
        return key;
    }

    /**
     * Stores a new global admin key and returns it with its secret, which is shown only this once when the
     * file keeps hashes.
     */
    public synchronized PublicAPIKey createAdminKey(String createdBy, String label, String description) throws IOException {
        APIKeysFile content = read();
        LegacyGlobalScopePublicAPIKey key = newAdminKey(createdBy, label, description);
        // The copy is what gets stored, and hashed when needed; the caller gets the original, with
        // its plain secret even when the file keeps only the hash.
        LegacyGlobalScopePublicAPIKey stored = JSON.deepCopy(key);
        if (content.hashKeys) {
            stored.hashedKey = hash(stored.key);
            stored.key = null;
        }
        content.globalKeys.add(stored);
        write(content);
        return key;
    }

    /** From now on secrets are stored hashed; those already stored are hashed now */
    public synchronized void enableHashedKeys() throws IOException {
        APIKeysFile content = read();
        content.hashKeys = true;
        // Entries already hashed have no plain key and are left alone, so a second call does not
        // hash a hash.
        allKeys(content).filter(k -> k.key != null).forEach(k -> {
            k.hashedKey = hash(k.key);
            k.key = null;
        });
        write(content);
    }

    /** The key whose secret this is, or null */
    public PublicAPIKey getKeyBySecret(String secret) throws IOException {
        // Null or empty gives null before the file is read.
        if (StringUtils.isEmpty(secret)) {
            return null;
        }
        byte[] given = secret.getBytes(StandardCharsets.UTF_8);
        // Hashed once, up front, so each hashed entry is compared against the same value.
        String givenHash = hash(secret);
        for (PublicAPIKey k : inMemoryKeys.values()) {
            // newAdminKey always sets key, so in-memory entries always hold a plain secret to
            // compare.
            if (MessageDigest.isEqual(given, k.key.getBytes(StandardCharsets.UTF_8))) {
                return k;
            }
        }
        // For each entry: a plain key is compared with the given bytes; otherwise a stored hash is
        // compared with givenHash; an entry with neither never matches. The first match wins,
        // global keys before personal ones.
        return allKeys(read()).filter(k -> k.key != null
                        ? MessageDigest.isEqual(given, k.key.getBytes(StandardCharsets.UTF_8))
                        : k.hashedKey != null && MessageDigest.isEqual(givenHash.getBytes(StandardCharsets.UTF_8), k.hashedKey.getBytes(StandardCharsets.UTF_8)))
                .findFirst().orElse(null);
    }

    /** The secret in the request's Authorization header, or null when it carries none */
    public static String getSecretFromRequest(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (StringUtils.isBlank(header)) {
            return null;
        }
        header = header.trim();
        // Example: "  bearer  abc " trims to "bearer  abc", the prefix matches regardless of case,
        // substring(7) gives " abc" and trim yields "abc". Any other scheme, such as Basic, gives
        // null.
        if (StringUtils.startsWithIgnoreCase(header, "Bearer ")) {
            return header.substring(7).trim();
        }
        return null;
    }

    public PublicAPIKey getKeyFromRequest(HttpServletRequest request) throws IOException {
        return getKeyBySecret(getSecretFromRequest(request));
    }

    private static String hash(String secret) {
        // Lowercase hex, 64 characters, of the SHA-256 of the UTF-8 bytes; hashedKey holds the
        // same form.
        return Hashing.sha256().hashString(secret, StandardCharsets.UTF_8).toString();
    }

    private static String randomString(int length) {
        return RandomStringUtils.secure().nextAlphanumeric(length);
    }
}
