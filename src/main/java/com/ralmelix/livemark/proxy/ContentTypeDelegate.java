/*
 * Sends a request to a blocked-download page when the user's download rules block the file
 * extension at the end of its URL. map starts from the fallback and looks up the per-message
 * settings from the download blocker manager. It checks the rules only when those settings exist
 * and are in use. If the delegate is still NO_HANDLER after that, the request goes to super.map.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.admin.DownloadBlockerManager;
import com.ralmelix.livemark.home.admin.UserScopedService;
import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.b.component.ComponentManager;
import com.app.mime.MimeTypes;
import com.b.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

public class ContentTypeDelegate extends AbstractFilterRouter<BlockDownSettings> {

   public static final String CONTENT_TYPE_FILTER = "com.garvivel.parental.home.proxy.filter.contentType";

   private final DownloadBlockerManager filterSettings;

   private final ErrorPages config;

   public ContentTypeDelegate(Mapper<HttpMessage2, ProxyHandler> parent, ComponentManager context) {
      super(parent, context);
      this.filterSettings = context.getComponent(DownloadBlockerManager.class);
      this.config = context.getComponent(ErrorPages.class);
   }

   protected ErrorPages getConfig() {
      return config;
   }

   @Override
   protected UserScopedService<BlockDownSettings> createStore() {
      return filterSettings;
   }

   @Override
   public ProxyHandler map(HttpMessage2 message) {
      ProxyHandler delegate = fallback();

      // First check if a content type rule applies
      BlockDownSettings settings = lookup(message);
      if (settings != null && settings.isUse()) {

         // Script files from the following hosts are not checked against the download rules
         String[] defaultHosts = new String[] {
            "www.filter-service-fr.example",
            "xag.filter-service.example",
            "search.filter-service.example",
            "recherche-partner.filter-service.example"
         };
         final String urlHost = message.getHost();
         final String urlText = message.getUrlText();
         final String urlTextL = urlText.toLowerCase();

         // For the listed hosts only, and only while delegate is null, a URL ending in one of the
         // script-file extensions is passed to super.map. The script extension group is a
         // colon-separated string.
         for (String host : defaultHosts) {
            if (delegate != null || !urlHost.equals(host)) {
               continue;
            }
            String [] scriptExtensions = MimeTypes.extensionGroups.get(MimeTypes.scriptFiles).split(":");
            for (String extension : scriptExtensions) {
               if (urlText.toLowerCase().endsWith(extension)) {
                  delegate = super.map(message);
                  break;
               }
            }
         }

         if (delegate == NO_HANDLER) {
            // Scans the entries in order and acts only on blocked ones. The first match stops the
            // scan, so an earlier entry decides the page.
            for (Iterator<BlockDownSettings.BlockDownEntry> it = settings.getBlockDownEntries().iterator(); it.hasNext();) {
               BlockDownSettings.BlockDownEntry entry = it.next();
               if(entry.getBlocked()) {
                  String fileType = entry.getFileType();
                  // A match needs a dot before the extension and is tested on the lowercased URL.
                  // With the extension pdf, a URL ending in /report.PDF becomes /report.pdf and
                  // matches ".pdf".
                  String [] fileExtensions = MimeTypes.extensionGroups.get(fileType).split(":");
                  for (String extension : fileExtensions) {
                     if (urlTextL.endsWith("." + extension)) {

                        // The page is rendered with the matched extension, dot included, as UTF-8
                        // bytes. That output becomes the fixed body of a new CachedDelegate.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Render the blocked download page
                        getConfig().getBlockedDownloadPage().writeToQuietly(baos, StringUtils.toUtf8Bytes( "." + extension));
                        delegate = new CachedDelegate(getContext(), baos.toByteArray());
                        break;
                     }
                  }
               }
               if (delegate != NO_HANDLER) break;
            }
         }
      }

      // Reached when no rule matched, or when the settings were absent or not in use.
      if (delegate == NO_HANDLER) {
         delegate = super.map(message);
      }

      return delegate;
   }
}
