/*
 * Builds and parses dotted three-part ids: a fixed prefix, a source code (system or custom) and an
 * identifier of letters, digits, '_' and '-'. The builders only make custom ids, and they reject
 * blank or ill-formed identifiers with ValidationException. Parsing goes through split, which
 * returns null for any malformed id. On null, the source getters return null while
 * getIdentifierFromBlueprintId throws.
 */
package com.daltetra.gh.core.utils;

import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Blueprint ids read "bp.SOURCE.IDENTIFIER" and blueprint version ids "bv.SOURCE.IDENTIFIER",
 * where SOURCE tells whether the item is provided by the system or made by a user.
 */
public class IdentifiersUtils {
    private static final String BLUEPRINT_PREFIX = "bp";
    private static final String BLUEPRINT_VERSION_PREFIX = "bv";
    /**
     * Anchored, so the whole identifier must match; a dot can never appear in it.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+$");

    public enum ItemSource {
        SYSTEM("system"), CUSTOM("custom");

        public final String code;

        ItemSource(String code) {
            this.code = code;
        }
    }

    public static String buildBlueprintIdForCustom(String identifier) {
        return build(BLUEPRINT_PREFIX, ItemSource.CUSTOM, identifier);
    }

    public static String buildBlueprintVersionIdForCustom(String identifier) {
        return build(BLUEPRINT_VERSION_PREFIX, ItemSource.CUSTOM, identifier);
    }

    @Nullable
    public static ItemSource getSourceFromBlueprintId(String blueprintId) {
        return getSource(BLUEPRINT_PREFIX, blueprintId);
    }

    @Nullable
    public static ItemSource getSourceFromBlueprintVersionId(String versionId) {
        return getSource(BLUEPRINT_VERSION_PREFIX, versionId);
    }

    public static String getIdentifierFromBlueprintId(String blueprintId) {
        String[] parts = split(BLUEPRINT_PREFIX, blueprintId);
        if (parts == null) {
            throw new ValidationException("Invalid blueprint id: " + blueprintId);
        }
        // Example: "bp.custom.my_bp" gives "my_bp"; the middle part is not compared with any
        // source code here.
        return parts[2];
    }

    private static String build(String prefix, ItemSource source, String identifier) {
        // Blank covers null, empty and whitespace-only input, so these get the 'required' message
        // before the pattern check runs.
        if (StringUtils.isBlank(identifier)) {
            throw new ValidationException("identifier is required");
        }
        if (!IDENTIFIER_PATTERN.matcher(identifier).matches()) {
            throw new ValidationException("Invalid identifier `" + identifier + "`: only letters, digits, '_' and '-' are allowed");
        }
        return prefix + "." + source.code + "." + identifier;
    }

    @Nullable
    private static ItemSource getSource(String prefix, String id) {
        String[] parts = split(prefix, id);
        if (parts == null) {
            return null;
        }
        for (ItemSource source : ItemSource.values()) {
            // An unknown source code, for example "bp.other.x", yields null rather than an error.
            if (source.code.equals(parts[1])) {
                return source;
            }
        }
        return null;
    }

    @Nullable
    private static String[] split(String prefix, String id) {
        if (id == null) {
            return null;
        }
        // The limit of 3 keeps any further dots inside the last part, where the pattern rejects
        // them, so "bp.custom.a.b" gives null.
        String[] parts = id.split("\\.", 3);
        if (parts.length != 3 || !prefix.equals(parts[0]) || !IDENTIFIER_PATTERN.matcher(parts[2]).matches()) {
            return null;
        }
        return parts;
    }
}
