/*
 * Immutable description of a block response: the error page to send plus optional title and
 * message resource keys. The one-argument constructor leaves both keys null, which BlockResponder
 * treats as having no message.
 */
package com.app.service.proxy;

import com.ralmelix.livemark.proxy.ErrorPages;
import com.app.annotation.ResourceKey;

public class BlockPage {

    @ResourceKey
    public final String title;

    @ResourceKey
    public final String message;
    public final ErrorPages.Page responseType;


    public BlockPage(ErrorPages.Page responseType) {
        this(responseType, null, null);
    }

    public BlockPage(ErrorPages.Page responseType, @ResourceKey String title, @ResourceKey String message) {
        this.responseType = responseType;
        this.title = title;
        this.message = message;
    }
}
