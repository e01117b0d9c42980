// Stand-in for the DIP platform's CurrentComputeResourceUsageContext: the compute resources that the current
// thread's call reports, cleared when the call ends.
package com.daltetra.dip.resourceusage;

import java.util.HashMap;
import java.util.Map;

public class CurrentComputeResourceUsageContext {
    private static final ThreadLocal<Map<String, Long>> USAGE = ThreadLocal.withInitial(HashMap::new);

    public static void clear() {
        USAGE.remove();
    }
}
