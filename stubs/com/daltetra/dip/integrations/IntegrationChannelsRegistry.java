// Stand-in for the DIP platform's IntegrationChannelsRegistry: the notification channels that the process knows, by type.
package com.daltetra.dip.integrations;

import java.util.LinkedHashMap;
import java.util.Map;

public class IntegrationChannelsRegistry {
    private static final Map<String, ChannelMeta> channels = new LinkedHashMap<>();

    public static synchronized void register(ChannelMeta meta) {
        channels.put(meta.type, meta);
    }
}
