/*
 * Validation helpers that throw ValidationException with the given message when a check fails.
 * validateColor accepts null, the empty string, or '#' followed by exactly six hex digits in
 * either case.
 */
package com.daltetra.gh.core.utils;

import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class ValidatorUtils {
    private static final Pattern COLOR_PATTERN = Pattern.compile("^#[0-9A-Fa-f]{6}$");

    public static void validateThat(boolean condition, String message) {
        if (!condition) {
            throw new ValidationException(message);
        }
    }

    /**
     * A color is optional; when not empty it reads #RRGGBB.
     */
    public static void validateColor(@Nullable String color, String name) {
        // Example: "#ff00AA" passes, while "#fff" and "ff00aa" fail. The message is built even
        // when the check passes.
        validateThat(color == null || color.isEmpty() || COLOR_PATTERN.matcher(color).matches(), name + " must be an RGB color like #FFFFFF: " + color);
    }
}
