// Stand-in for the DIP platform's integration channel description: the type id and label of a notification channel.
package com.daltetra.dip.integrations;

public class ChannelMeta {
    public final String type;
    public final String label;

    public ChannelMeta(String type, String label) {
        this.type = type;
        this.label = label;
    }
}
