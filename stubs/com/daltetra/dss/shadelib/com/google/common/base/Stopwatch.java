// Shaded name of Guava's Stopwatch (final there): delegates to com.google.common.base.Stopwatch.
package com.daltetra.dss.shadelib.com.google.common.base;

import java.util.concurrent.TimeUnit;

public final class Stopwatch {
    private final com.google.common.base.Stopwatch delegate;

    private Stopwatch(com.google.common.base.Stopwatch delegate) {
        this.delegate = delegate;
    }

    public static Stopwatch createStarted() {
        return new Stopwatch(com.google.common.base.Stopwatch.createStarted());
    }

    public long elapsed(TimeUnit unit) {
        return delegate.elapsed(unit);
    }
}
