// Stand-in for the DIP platform's Amazon SES mail channel; only its channel description is used (mail is not sent by this project).
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.integrations.ChannelMeta;

public class AWSMailSender {
    public static final ChannelMeta CHANNEL_META = new ChannelMeta("aws-ses");
}
