/*
 * Receives the IOException from a failed queued NioSelector operation.
 */
package com.net.socket.selector;

import java.io.IOException;

public interface ErrorCallback {

    void onError(IOException failure);
}
