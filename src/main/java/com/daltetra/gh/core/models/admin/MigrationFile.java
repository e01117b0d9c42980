package com.daltetra.gh.core.models.admin;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A SQL file of a migration, named NNN-description.sql (or NNN_description.sql): files run in
 * the order of their number.
 */
public class MigrationFile {
    /**
     * Digits come first, then - or _. For example, 012-add-index.sql gives order 12, because
     * leading zeros drop.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^(\\d+)[-_].*\\.sql$");

    public final File file;
    public final long order;

    private MigrationFile(File file, long order) {
        this.file = file;
        this.order = order;
    }

    @Nullable
    public static MigrationFile parseOrNull(File file) {
        Matcher matcher = NAME_PATTERN.matcher(file.getName());
        // Non-matching names, including an upper-case .SQL suffix, give null. A digit run too long
        // for a long throws NumberFormatException.
        return matcher.matches() ? new MigrationFile(file, Long.parseLong(matcher.group(1))) : null;
    }

    @Override
    public String toString() {
        return file.getName();
    }
}
