/*
 * Blocks pages once a user's time quota is used up. Requests with no account, or with no
 * QuotaTracker component, pass. Otherwise the tracker's ConnectionStats for the account decide:
 * when they are in use, the tracker's time-quota thread is pointed at this account before the
 * check. A true result from deleteMatching then sets the quota-exceeded page and returns BLOCKED.
 */
package com.app.filter;

import com.ralmelix.livemark.home.admin.QuotaTracker;
import com.ralmelix.livemark.home.admin.net.ConnectionStats;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.livemark.proxy.ErrorPages;
import com.app.service.proxy.BlockPage;
import com.app.service.proxy.ProxyRequest;

import org.jboss.netty.handler.codec.http.HttpMessage;

public class QuotaFilter implements Filter {

    @Override
    public Result filter(HttpMessage message, ProxyRequest request) {
        UserAccount account = request.getAccount();
        if (account == null)
            return Result.OK;
    
        QuotaTracker tracker = request.getManager().getComponent(QuotaTracker.class);
        if (tracker == null)
            return Result.OK;
        
        // Get user's quota settings
        ConnectionStats connStats = tracker.dataFor(account);
        if (connStats != null && connStats.isUse()) {
            // The quota thread meters this user's time; if we have hit the quota - block the page.
            tracker.getTimeQuotaThread().setCurrentUser(account);
            if (tracker.deleteMatching(connStats)) {
                ErrorPages settings = request.getSettings();
                request.setBlockPage(new BlockPage(settings.getQuotaExceededPage(), "error.time.quota.title", "error.time.quota.message"));
                return Result.BLOCKED;
            }
        }
        return Result.OK;
    }
}
