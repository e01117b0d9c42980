/*
 * Keeps the users and groups of the instance in one JSON file, which every lookup reads in full
 * and every change rewrites in full. Lookups parse the file anew on each call, so they return new
 * objects, and editing those changes nothing on disk. Each change goes through modify, which
 * reads, applies the change and writes back while holding this DAO's lock. The custom JSON
 * adapters that registerAdapter installs decide how groups and their permission flags appear in
 * the file. Passwords are stored as strings that carry their algorithm, iteration count, salt and
 * hash, which checkPassword splits apart again.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.springframework.stereotype.Repository;

/**
 * Users and groups, stored in DIP_HOME/config/users.json. Passwords are kept only as salted PBKDF2 hashes.
 * "Unsafe" methods check no permission: callers do.
 */
@Repository
public class UsersDAO {
    public static final String ADMINISTRATORS_GROUP = "administrators";

    public static class User extends DkuUser {
        /** "PBKDF2WithHmacSHA256:iterations:salt:hash", null for users without a password */
        public String passwordHash;
    }

    /** What members of a group may do. Flags that a file leaves out are off. */
    public static class GroupPermissions {
        /**
         * Each flag grants one right; union and both adapter methods name every field, so a new
         * flag has to be added in all three.
         */
        public boolean admin;
        public boolean governArchitect;

        /**
         * Sets the flag and returns this same object, so calls can be chained on a new instance.
         */
        public GroupPermissions withAdmin(boolean admin) {
            this.admin = admin;
            return this;
        }

        public boolean isAdmin() {
            return admin;
        }

        public GroupPermissions deepCopy() {
            return JSON.deepCopy(this);
        }

        /** Grants here what the other grants too */
        public void union(GroupPermissions other) {
            // OR flag by flag: a right granted by either side stays granted and none is taken
            // away; e.g. admin false here and true in other gives true.
            admin |= other.admin;
            governArchitect |= other.governArchitect;
        }

        /** Reads the flags leniently: a missing or null flag is off, and "true" counts as true */
        public static void registerAdapter() {
            // Registers for every JSON read and write of GroupPermissions, including the nested
            // call that the Group adapter makes.
            JSON.registerAdapter(GroupPermissions.class, new JSON.Adapter<GroupPermissions>() {
                @Override
                public GroupPermissions deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
                    GroupPermissions ret = new GroupPermissions();
                    // A null or non-object value, such as an array or a number, gives all flags
                    // off rather than an error.
                    if (json == null || !json.isJsonObject()) {
                        return ret;
                    }
                    JsonObject o = json.getAsJsonObject();
                    ret.admin = flag(o, "admin");
                    ret.governArchitect = flag(o, "governArchitect");
                    return ret;
                }

                @Override
                public JsonElement serialize(GroupPermissions src, Type type, JsonSerializationContext ctx) {
                    JsonObject o = new JsonObject();
                    o.addProperty("admin", src.admin);
                    o.addProperty("governArchitect", src.governArchitect);
                    return o;
                }
            });
        }

        private static boolean flag(JsonObject o, String name) {
            JsonElement e = o.get(name);
            // Example: true, "TRUE" and "true" give true; false, "yes", 1, JSON null, an absent
            // key, or an object or array value give false.
            return e != null && !e.isJsonNull() && e.isJsonPrimitive() && "true".equalsIgnoreCase(e.getAsString());
        }
    }

    public static class Group {
        public String name;
        public String description;
        public GroupPermissions permissions = new GroupPermissions();

        /** In the file, a group's permission flags stand in the group object itself, beside its name */
        public static void registerAdapter() {
            JSON.registerAdapter(Group.class, new JSON.Adapter<Group>() {
                @Override
                public Group deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
                    JsonObject o = json.getAsJsonObject();
                    Group g = new Group();
                    // An absent or JSON-null name or description becomes null instead of reaching
                    // getAsString.
                    g.name = o.has("name") && !o.get("name").isJsonNull() ? o.get("name").getAsString() : null;
                    g.description = o.has("description") && !o.get("description").isJsonNull() ? o.get("description").getAsString() : null;
                    // Hands the whole group object to the GroupPermissions adapter, which picks
                    // out only admin and governArchitect; e.g. {"name":"ops","admin":true} gives a
                    // group named ops with admin on.
                    g.permissions = ctx.deserialize(o, GroupPermissions.class);
                    return g;
                }

                @Override
                public JsonElement serialize(Group src, Type type, JsonSerializationContext ctx) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", src.name);
                    o.addProperty("description", src.description);
                    // A group whose permissions are null is written with every flag off.
                    JsonElement perms = ctx.serialize(src.permissions != null ? src.permissions : new GroupPermissions(), GroupPermissions.class);
                    // Copies the serialized flags onto the group object beside name and
                    // description, the flat layout that deserialize reads back.
                    perms.getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                    return o;
                }
            });
        }
    }

    public static class UsersFile {
        public List<User> users = new ArrayList<>();
        public List<Group> groups = new ArrayList<>();
    }

    private File file() {
        return DKUApp.getFile("config", "users.json");
    }

    /** A fresh copy of the file's contents; without a file, the administrators group alone */
    private synchronized UsersFile read() throws IOException {
        File f = file();
        // Without a users file, a default holding only the administrators group, with admin on, is
        // returned without being written; the first change made through modify writes the file
        // with that group in it.
        if (!f.isFile()) {
            UsersFile ret = new UsersFile();
            Group admins = new Group();
            admins.name = ADMINISTRATORS_GROUP;
            admins.description = "Administrators";
            admins.permissions.admin = true;
            ret.groups.add(admins);
            return ret;
        }
        // JSON null lists in the file would leave these fields null; they are replaced with empty
        // lists so callers can iterate and add without checks.
        UsersFile parsed = JSON.parse(Files.readString(f.toPath(), StandardCharsets.UTF_8), UsersFile.class);
        if (parsed.users == null) parsed.users = new ArrayList<>();
        if (parsed.groups == null) parsed.groups = new ArrayList<>();
        return parsed;
    }

    private synchronized void write(UsersFile content) throws IOException {
        File f = file();
        // Rewrites the whole users.json through NativeFS rooted at its parent directory, with
        // atomic writing turned on.
        NativeFS.from(f.getParentFile()).atomicWrite(true).build().writeObject(f.getName(), content);
    }

    /**
     * Read, change and write all run under this DAO's lock, so two modify calls cannot interleave
     * and lose a change; read and write lock the same monitor again, which Java allows. If the
     * change throws, nothing is written.
     */
    private synchronized void modify(Consumer<UsersFile> change) throws IOException {
        UsersFile content = read();
        change.accept(content);
        write(content);
    }

    public List<User> listUsersUnsafe() throws IOException {
        return read().users;
    }

    public User getUserOrNullUnsafe(String login) throws IOException {
        // Matches the login exactly, case included, and returns the first user that matches.
        return read().users.stream().filter(u -> u.login.equals(login)).findFirst().orElse(null);
    }

    public User getMandatoryUnsafe(String login) throws IOException {
        User user = getUserOrNullUnsafe(login);
        if (user == null) {
            throw new NotFoundException("User '" + login + "' does not exist");
        }
        return user;
    }

    public List<Group> listGroupsUnsafe() throws IOException {
        return read().groups;
    }

    public void addUser(User user) throws IOException {
        // Only an exact-case duplicate is refused, so logins that differ only by case can both be
        // added.
        if (getUserOrNullUnsafe(user.login) != null) {
            throw new IllegalArgumentException("User '" + user.login + "' already exists");
        }
        modify(c -> c.users.add(user));
    }

    public void removeUser(String login) throws IOException {
        getMandatoryUnsafe(login);
        // An unknown login throws NotFoundException first; otherwise every stored user of that
        // login is removed.
        modify(c -> c.users.removeIf(u -> u.login.equals(login)));
    }

    /** Replaces the stored user of the same login */
    public void saveUser(User user) throws IOException {
        getMandatoryUnsafe(user.login);
        // Each stored entry of that login is replaced by the given object; an unknown login throws
        // NotFoundException before anything is written.
        modify(c -> c.users.replaceAll(u -> u.login.equals(user.login) ? user : u));
    }

    public void setPassword(String login, String password) throws IOException {
        User user = getMandatoryUnsafe(login);
        // A new salt and hash overwrite the old hash, so the old password stops matching.
        user.passwordHash = hashPassword(password);
        saveUser(user);
    }

    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * The count is written into each hash string and read back from it by checkPassword, so
     * changing it leaves existing hashes checkable.
     */
    private static final int HASH_ITERATIONS = 120000;

    public static String hashPassword(String password) {
        // A new random 16-byte salt on each call, so hashing the same password twice gives
        // different strings.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Base64.Encoder b64 = Base64.getEncoder();
        // Layout: PBKDF2WithHmacSHA256:120000:24 Base64 characters of salt:44 Base64 characters of
        // the 32-byte hash. Base64 uses no colon, so the string splits into exactly four parts.
        return HASH_ALGORITHM + ":" + HASH_ITERATIONS + ":" + b64.encodeToString(salt) + ":" + b64.encodeToString(pbkdf2(password, salt, HASH_ITERATIONS));
    }

    /** Compares in constant time; a user without a stored hash matches no password */
    public static boolean checkPassword(User user, String password) {
        if (user.passwordHash == null || password == null) {
            return false;
        }
        // A hash that does not split into exactly four parts, or that names another algorithm,
        // matches no password.
        String[] parts = user.passwordHash.split(":");
        if (parts.length != 4 || !parts[0].equals(HASH_ALGORITHM)) {
            return false;
        }
        Base64.Decoder b64 = Base64.getDecoder();
        byte[] expected = b64.decode(parts[3]);
        // Rehashes the given password with the stored salt and iteration count, then compares the
        // bytes with MessageDigest.isEqual; arrays of different lengths are unequal.
        return MessageDigest.isEqual(expected, pbkdf2(password, b64.decode(parts[2]), Integer.parseInt(parts[1])));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            // A 256-bit key length, so the derived hash is 32 bytes.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Any failure from the crypto provider is wrapped unchecked, so callers declare no
            // checked exception.
            throw new IllegalStateException("Cannot hash password", e);
        }
    }

    /** The union of what the named groups grant; unknown groups grant nothing */
    public GroupPermissions getEffectiveGroupPermissions(Collection<String> groupNames) throws IOException {
        // Starts with every flag off, so a null or empty collection, or names that match no stored
        // group, grant nothing.
        GroupPermissions ret = new GroupPermissions();
        if (groupNames == null) {
            return ret;
        }
        for (Group g : listGroupsUnsafe()) {
            // Groups with null permissions are skipped. Example: names ["ops","arch"], where ops
            // grants admin and arch grants governArchitect, turn both flags on.
            if (groupNames.contains(g.name) && g.permissions != null) {
                ret.union(g.permissions);
            }
        }
        return ret;
    }
}
