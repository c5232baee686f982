/*
 * Serves a canned response in place of the server's reply: the header comes from getHeaders and
 * the body from each subclass's getResponseBody. The constructor fetches the error pages, URL
 * filter service and update preferences from the component manager once, and subclasses reach them
 * through the getters. relay writes the header, then the body, and returns the byte count.
 */
package com.ralmelix.livemark.proxy;

import app.annotation.NonNull;
import com.ralmelix.livemark.home.filter.UrlFilterService;
import com.b.component.ComponentManager;
import com.garvivel.product.edition.UpdatePreferences;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URL;

public abstract class AbstractProxyDelegate implements ProxyHandler {

   protected final ComponentManager context;

   private final UrlFilterService filterStore;

   private UpdatePreferences connectionPool;

   private final ErrorPages config;

   protected AbstractProxyDelegate(@NonNull ComponentManager context) {
      this.context = context;
      this.config = context.getComponent(ErrorPages.class);
      this.filterStore = context.getComponent(UrlFilterService.class);
      this.connectionPool = context.getComponent(UpdatePreferences.class);
   }

   @NonNull
   protected ErrorPages getConfig() {
      return config;
   }

   @NonNull
   protected UrlFilterService getFilterStore() {
      return filterStore;
   }

   @Override
   public byte[] getHeaders() {
      return ErrorPages.defaultResponse;
   }

   @Override
   public byte[] getEmptyBody() {
      return ErrorPages.EMPTY_PAGE;
   }

   @Override
   public int relay(BufferedOutputStream output, ProxyHandler request) throws IOException {
      int written = 0;

      byte[] header = getHeaders();
      byte[] body = getResponseBody();

      written += HttpStreams.writeBytes(output, header);
      written += HttpStreams.writeBytes(output, body);

      return written;
   }

   @Override
   public String toString() {
      return "ProxyDelegate";
   }

   /**
    * Passes the visited URL and whether its response was replaced to the update preferences
    * component.
    */
   protected void markUrl(URL url, boolean replaced) {
      connectionPool.logVisit(url, replaced);
   }
}
