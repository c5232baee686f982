package com.net.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

/**
 * Helper for creating Sockets.
 *
 */
public class ServerSockets {

    private ServerSockets() {
        // CTor
    }

    public static ServerSocketChannel openServerChannel(String bindto, int port) throws IOException {
        return openServerChannel(bindto, port, false);
    }

    /**
     * Creates and Bind a ServerSocket
     *
     * @param bindto     The ip to bind to. null for any available
     * @param port       the port to bind to
     * @param reuseAddr  Shall the socket's address be reuse
     * @return the bound server socket channel
     * @throws IOException if the channel can't be opened or bound
     */
    public static ServerSocketChannel openServerChannel(String bindto, int port, boolean reuseAddr) throws IOException {
        ServerSocketChannel channel = ServerSocketChannel.open();
        try {
            ServerSocket socket = channel.socket();
            // Reuse-address must be set before bind(); ServerSocket leaves its effect unspecified once
            // the socket is bound.
            socket.setReuseAddress(reuseAddr);
            InetSocketAddress address = null;
            if (bindto == null) {
                // A null InetAddress binds the wildcard address, so the socket listens on every local
                // interface.
                address = new InetSocketAddress((InetAddress) null, port);
            } else {
                // getByName accepts a host name or a literal IP. An unknown host fails with
                // UnknownHostException, an IOException.
                address = new InetSocketAddress(InetAddress.getByName(bindto), port);
            }
            socket.bind(address);
            return channel;
        } catch (IOException | RuntimeException e) {
            try {
                channel.close();
            } catch (IOException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
    }
}
