/*
 * Picks a handler from the user's filter mode, which is looked up per message from the filtering
 * service. DYNAMIC and TOPNET get a SafeSearchHandler built from the settings. WHITE_LIST uses a
 * GarvivelDelegate when the URL filter service holds a white list, else a SafeSearchHandler when
 * it has a strict filter, else super.map. With no settings, the fallback is returned as it is.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.filter.UrlFilterService;
import com.b.component.ComponentManager;

public class FilterModeDelegate extends AbstractFilterRouter<FilterSettings> {

   private FilteringService modeSettings;

   private UrlFilterService filterStore;

   public FilterModeDelegate(Mapper<HttpMessage2, ProxyHandler> parent, ComponentManager context) {
      super(parent, context);
      this.modeSettings = context.getComponent(FilteringService.class);
      this.filterStore = context.getComponent(UrlFilterService.class);
   }

   @Override
   protected FilteringService createStore() {
      return modeSettings;
   }

   protected UrlFilterService getFilterStore() {
      return filterStore;
   }

   @Override
   public ProxyHandler map(HttpMessage2 message) {
      ProxyHandler delegate = fallback();
      FilterSettings settings = lookup(message);
      if (settings != null) {
         final UrlFilterService filterStore = getFilterStore();
         final FilterSettings.FilterMode filterMode = settings.getFilterMode();
         if (LOG.isDebugEnabled()) LOG.debug("Filter mode is " + filterMode + " for " + settings);

         // A mode value with no case here leaves delegate as the fallback.
         switch (filterMode) {
            case DYNAMIC:
               delegate = new SafeSearchHandler(getContext(), settings);
               break;
            case WHITE_LIST:
               // The checks run in order, so a white list takes precedence over a strict filter
               // when both are present.
               if (filterStore.getWhiteList() != null) {
                  delegate = new GarvivelDelegate(getContext());
               } else if (filterStore.getStrictFilter() != null) {
                  delegate = new SafeSearchHandler(getContext(), settings);
               } else {
                  delegate = super.map(message);
               }
               break;
            case TOPNET:
               delegate = new SafeSearchHandler(getContext(), settings);
               break;
         }
      }
      return delegate;
   }

}
