// Shaded name of Guava's Preconditions (final there): delegates to com.google.common.base.Preconditions.
package com.daltetra.dss.shadelib.com.google.common.base;

public final class Preconditions {
    private Preconditions() {}

    public static void checkArgument(boolean expression, Object errorMessage) {
        com.google.common.base.Preconditions.checkArgument(expression, errorMessage);
    }
}
