// Stand-in for the DIP platform's CurrentComputeResourceUsageContext: the compute resources that the current
// thread's call reports, cleared when the call ends. Nothing in this project reports any, so there is nothing to clear.
package com.daltetra.dip.resourceusage;

public class CurrentComputeResourceUsageContext {
    public static void clear() {
    }
}
