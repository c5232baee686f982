/*
 * Blocks access outside a user's allowed schedule. With no account the message passes. Otherwise
 * the TimeRestrictionManager component supplies the account's ScheduleSettings, and when these are
 * in use and isAllowedNow rejects the current time, the request gets the time-exceeded block page
 * and BLOCKED is returned.
 */
package com.app.filter;

import com.ralmelix.livemark.home.admin.TimeRestrictionManager;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.livemark.proxy.ErrorPages;
import com.app.service.proxy.BlockPage;
import com.app.service.proxy.ProxyRequest;

import org.jboss.netty.handler.codec.http.HttpMessage;

public class TimeRangeFilter implements Filter {

    @Override
    public Result filter(HttpMessage message,ProxyRequest request) {
        UserAccount account = request.getAccount();
        if (account == null)
            return Result.OK;

        // Get time range restriction
        TimeRestrictionManager trm = request.getManager().getComponent(TimeRestrictionManager.class);
        
        // Neither the manager nor the returned settings are null-checked, so any request with an
        // account needs both to be present.
        ScheduleSettings range = trm.dataFor(account); 
        if (range.isUse() && !trm.isAllowedNow(range)) {
            // We are trying to access the page outside allowed time range.
            ErrorPages settings = request.getSettings();
            request.setBlockPage(new BlockPage(settings.getTimeExceededPage(), "error.time.range.title", "error.time.range.message"));
            return Result.BLOCKED;
        }
        return Result.OK;
    }

}
