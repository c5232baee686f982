/*
 * Blocks downloads by file extension. For a request message it takes the lower-cased extension of
 * the URI path and looks it up in the extension groups of every blocked entry in
 * MimeTypes.extensionGroups; on a match it sets the blocked-download page on the request and
 * returns BLOCKED. Response messages, gateway hosts, paths with no extension, and requests whose
 * settings are absent or not in use all return OK.
 */
package com.app.filter;

import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.ralmelix.livemark.proxy.ErrorPages;
import com.app.mime.MimeTypes;
import com.app.service.proxy.BlockPage;
import com.app.service.proxy.ProxyRequest;
import com.b.util.StringUtils;

import java.net.URI;

import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class ExtensionFilter implements Filter {

    private String fileExtension(String path) {
        if (path == null)
            return null;
        // The last dot counts only if it is neither at index 0 nor the final character, and comes
        // after the last slash: "/a.b/file" gives null, while "/dir/file.ZIP" gives "zip".
        int i = path.lastIndexOf('.');
        if (i <= 0 || i+1 >= path.length() || i < path.lastIndexOf('/'))
            return null;
        return path.substring(i+1).toLowerCase();
    }
    
    private Result checkRequest(HttpMessage message,ProxyRequest request) {
        
        BlockDownSettings settings = request.getQuota();
        if (settings== null || !settings.isUse())
            return Result.OK;
        
        // get file extension
        URI uri = request.getUri();
        String extension = fileExtension(uri.getPath());
        if (Hosts.isGatewayHost(uri) || StringUtils.isNullOrEmpty(extension))
            return Result.OK;

        for(BlockDownSettings.BlockDownEntry entry: settings.getBlockDownEntries()) {
            if (entry.getBlocked()) {
                String extensions = MimeTypes.extensionGroups.get(entry.getFileType());
                // Group values are colon-separated lists such as "7z:bz:bz2:gz:zip", and the match
                // is exact. A path ending in ".tar.gz" yields "gz", so it can never equal the
                // "tar.gz" entry.
                for(String ext: extensions.split(":")) {
                    if (ext.equals(extension)) {
                        // We have a match
                        ErrorPages pages = request.getSettings();
                        request.setBlockPage(new BlockPage(pages.getBlockedDownloadPage()));
                        return Result.BLOCKED;
                    }
                }
            }
        }
        return Result.OK;
    }

    private Result checkResponse(HttpMessage message, ProxyRequest request) {
        // Get the Content-Disposition header
        String header = message.getHeader("Content-Disposition");
        if (header != null && header.contains("attachment") && header.indexOf("filename") >= 0) {
            // TODO: Extract the file name
        }
        return Result.OK;
    }
    
    @Override
    public Result filter(HttpMessage message,ProxyRequest request) {
        // Any message that is not an HttpRequest is checked as a response.
        if (message instanceof HttpRequest) {
            return checkRequest(message, request);
        }
        else {
            return checkResponse(message, request);
        }
    }

}
