// Stand-in for the DIP platform's DSSMetrics: the process-wide metrics registry (dropwizard metrics).
package com.daltetra.dip;

import com.codahale.metrics.MetricRegistry;

public class DSSMetrics {
    private static final MetricRegistry REGISTRY = new MetricRegistry();

    public static MetricRegistry registry() {
        return REGISTRY;
    }
}
