/*
 * Blocks requests that fail the custom lists. handleRequest marks the message blocked when the URL
 * is null, cannot be turned into a URI, is not allowed by the current list data, or is blocked by
 * it. Blocked requests get the filtered page after the default header, and handleHeaders and
 * handleBody both return false.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.b.component.ComponentManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Proxy delegate for white lists.
 */
public class ListDelegate extends AbstractProxyDelegate {

   private final CustomListsManager listSettings;

   public ListDelegate(ComponentManager context) {
      super(context);
      this.listSettings = context.getComponent(CustomListsManager.class);
   }

   @Override
   public byte[] getResponseBody() {
      return getConfig().getFilteredPage().getContent();
   }

   @Override
   public byte[] getHeaders() {
      return ErrorPages.defaultResponse;
   }

   @Override
   public boolean handleHeaders(byte[] buffer) {
      return false;
   }

   @Override
   public void handleRequest(HttpMessage2 message) {
      // Is the request allowed to continue?
      URL url = message.getUrl();
      boolean blocked = false;

      if (url != null) {
         try {
            URI uri = url.toURI();
            // Is the url in the white list?
            UrlFilterList data = listSettings.getCurrentData();

            // A URI passes only if it is allowed and not blocked, so a blocked entry wins over an
            // allowed one.
            if (!data.isAllowed(uri) || data.isBlocked(uri)) {
               blocked = true;
            }
         }
         catch (URISyntaxException e) {
            blocked = true;
         }
      }
      else {
         blocked = true;
      }
      // Only sets blocked and never clears it, so a block set earlier on the message stays in
      // place.
      if (blocked) {
         message.setBlocked(true);
      }
   }

   @Override
   public boolean handleBody(byte[] buffer) {
      return false;
   }

   @Override
   public String toString() {
      return "ListDelegate";
   }

}
