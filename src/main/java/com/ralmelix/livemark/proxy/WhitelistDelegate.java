/*
 * Routes requests by the user's quota statistics from the quota tracker. When the stats are in
 * use, the quota thread is pointed at the message's config source. If deleteMatching then returns
 * true, the shared quota-exceeded CachedDelegate answers; otherwise super.map decides, as it also
 * does when the stats are not in use. Missing stats leave the fallback.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.admin.QuotaTracker;
import com.ralmelix.livemark.home.admin.net.ConnectionStats;
import com.b.component.ComponentManager;

/**
 * Delegates the request depending on the current quota status.
 */
public class WhitelistDelegate extends AbstractFilterRouter<ConnectionStats> {

   protected ErrorPages getProxyConfig() {
      return proxyConfig;
   }

   private final QuotaTracker whitelistSettings;

   /**
    * Built once in the constructor and returned for every request that deleteMatching rejects.
    */
   public CachedDelegate defaultDelegate;

   private final ErrorPages proxyConfig;

   public WhitelistDelegate(Mapper<HttpMessage2, ProxyHandler> parent, ComponentManager context) {
      super(parent, context);
      this.proxyConfig = context.getComponent(ErrorPages.class);
      this.whitelistSettings = context.getComponent(QuotaTracker.class);
      // Has to run after proxyConfig is assigned, because getProxyConfig reads that field.
      this.defaultDelegate = new CachedDelegate(context, getProxyConfig().getQuotaExceededPage().getContent());
   }

   @Override
   protected QuotaTracker createStore() {
      return whitelistSettings;
   }

   @Override
   public ProxyHandler map(HttpMessage2 message) {
      ProxyHandler delegate = fallback();
      ConnectionStats settings = lookup(message);

      if (settings != null) {
         if (settings.isUse()) {
            // The quota thread meters this user's time
            createStore().getTimeQuotaThread().setCurrentUser(message.getConfigSource());

            // Should the whitelist disallow the request?
            if (whitelistSettings.deleteMatching(settings)) {
               delegate = defaultDelegate;
            } else {
               delegate = super.map(message);
            }
         } else {
            delegate = super.map(message);
         }
      }
      return delegate;
   }

}
