/*
 * Registers the built-ins that every dku command relies on, all in one static call. It passes the
 * auth context and user query filter classes to DKUtils.forceInit, registers the AWS and SMTP mail
 * channel metadata, and registers the adapters for public API keys, future-or-result responses,
 * group permissions and groups. DKU.main calls it once, after logging is configured and before any
 * command is parsed or created.
 */
package com.daltetra.gh;

import com.daltetra.dip.futures.FutureOrResultResponse;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;

public class BuiltinsLoader {

    public static void load() {
    	DKUtils.forceInit(GHAuthCtx.class);
		DKUtils.forceInit(UserQueryFilter.class);

        IntegrationChannelsRegistry.register(AWSMailSender.CHANNEL_META);
		IntegrationChannelsRegistry.register(SMTPSender.CHANNEL_META);

        AbstractGlobalScopePublicAPIKey.registerAdapter();

        FutureOrResultResponse.registerJsonAdapter();

		UsersDAO.GroupPermissions.registerAdapter();

		UsersDAO.Group.registerAdapter();
    }
}
