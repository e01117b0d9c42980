// Stand-in for the DIP platform's integration channel description: the type id of a notification channel.
package com.daltetra.dip.integrations;

public class ChannelMeta {
    public final String type;

    public ChannelMeta(String type) {
        this.type = type;
    }
}
