/*
 * Opens non-blocking client connections and completes them on a NioSelector thread, handing each
 * connected channel to a ConnectionHandler that the subclass creates. connect stores a per-channel
 * attachment in a synchronized map, then queues registration for OP_CONNECT with this object as
 * the key's handler. When the key turns connectable, or registration finds the socket already
 * connected, onConnectable finishes the connect, reports success through onConnected or failure
 * through onConnectFailed, and drops the attachment. start launches the selector thread that
 * carries out the queued registrations.
 */
package com.net.socket.selector;

import com.b.n.d.b.connection.Connection2;
import com.b.n.d.b.handler.ConnectionHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 要想使用此类建议创建子类继承它，参考{@code AbstractServer}
 *
 */
public abstract class SocketClient extends BaseHandler implements ConnectHandler {
    /**
     * selector
     */
    private NioSelector  selector;
    /**
     * 附加对象属性
     */
    private Map<SelectableChannel, Object> attachments;
    
    /**
     * 创建一个socket客户端实例，会在内部创建一个selector实例
     */
    protected SocketClient() throws IOException{
        this(new NioSelector());
    }
    /**
     * 创建一个socket客户端实例，将给定的selector实例传进来
     */
    protected SocketClient(NioSelector selector) {
        // stop stops this selector, so a selector passed in here is shut down for every other user
        // too.
        this.selector = selector;
        // The map is synchronized because connect writes from the caller's thread while
        // onConnectable and onCancelledKey read and remove entries on the selector thread.
        attachments = Collections.synchronizedMap(new HashMap<SelectableChannel, Object>());
    }
    /**
     * 启动selector
     */
    private synchronized void startSelector() {
        // NioSelector.start throws IllegalStateException once its thread exists or after it was
        // stopped, so a client can start only once.
        this.selector.start();
    }
    
    /**
     * 启动当前客户端
     */
    public void start() {
        startSelector();
    }
    /**
     * 停止当前客户端
     */
    public void stop() throws TimeoutException {
        // Waits up to five seconds for the loop to exit and close all channels, otherwise throws
        // TimeoutException; called from the selector thread it returns at once.
        this.selector.stop(5, TimeUnit.SECONDS);
    }
    
    public void connect(String host, int port) throws IOException {
        connect(new InetSocketAddress(host, port));
    }
    
    public void connect(SocketAddress addr) throws IOException {
        // The address doubles as the attachment, so the callbacks receive the SocketAddress.
        connect(addr, addr);
    }
    
    /**
     * 连接到指定地址的服务器
     */
    public void connect(SocketAddress addr, Object attachment) throws IOException {
        logger.debug("Connecting to {}", addr);
        SocketChannel channel = SocketChannel.open();
        logger.trace("Socket Opened: {}", channel);
        // If configuring or connecting throws, the finally block closes the channel and the
        // exception reaches the caller before any attachment is stored.
        boolean connecting = false;
        try {
            channel.configureBlocking(false);
            channel.socket().setReuseAddress(true);
            // A non-blocking connect usually returns before completion. Completion is reported later
            // through OP_CONNECT and finished in onConnectable. A connect that completes at once gets
            // no OP_CONNECT event; onRegistered finishes it.
            channel.connect(addr);
            connecting = true;
        } finally {
            if (!connecting) {
                try {
                    channel.close();
                } catch (IOException err) {
                    logger.error("Error while closing socket", err);
                }
            }
        }
        logger.trace("Socket connects to {}", addr);
        // The entry is stored before registration is queued, because onConnectable may run as soon
        // as the selector thread registers the channel and reads it from the map.
        attachments.put(channel, attachment);
        // Wake up and change operations
        selector.registerAsync(channel, this, SelectionKey.OP_CONNECT, null);
    }
    /**
     * 创建一个链接处理器
     */
    protected abstract ConnectionHandler createConnectHandler(SocketChannel channel, Object attachment);
    /**
     * 当连接作好之后
     */
    protected abstract void onConnected(Connection2 connection, Object attachment, ConnectionHandler handler);
    /**
     * 连接失败
     */
    protected abstract void onConnectFailed(SelectableChannel channel, Object attachment, IOException failure);
    @Override
    public void onRegistered(NioSelector selector, SelectionKey key) {
        // Any exception escaping here makes NioSelector.register cancel the key and only log the
        // failure, since connect passes no ErrorCallback.
        if (((SocketChannel) key.channel()).isConnected()) {
            onConnectable(selector, key);
        }
    }
    /**
     * 如果连接进来 则处理，主要是从key中获取socket channel实例，然后做链接处理
     */
    public void onConnectable(NioSelector selector, SelectionKey key) {
        // The isConnected test covers the call from onRegistered, where the key has no ready
        // operations yet.
        if (key.isConnectable() || ((SocketChannel) key.channel()).isConnected()) {
            SelectableChannel selChannel = key.channel();
            Object attachment = attachments.get(selChannel);
            SocketChannel channel = (SocketChannel) selChannel;
            try {
                logger.trace("Socket is finishing connection");
                // A refused or unreachable connection surfaces here as an IOException and goes to
                // onConnectFailed.
                channel.finishConnect();
                logger.trace("Connection finished");
                ConnectionHandler cHandler = createConnectHandler(channel, attachment);
                if (cHandler != null) {
                    // Accept new connection's init
                    Connection2 c = cHandler.accept(selector, channel);
                    onConnected(c, attachment, cHandler);
                }
            } catch (IOException e) {
                // The subclass is told before the channel is closed, so it still sees the channel
                // open.
                onConnectFailed(selChannel, attachment, e);
                try {
                    logger.trace("Close socket...");
                    channel.close();
                    logger.trace("socket closed.");
                } catch (IOException err) {
                    logger.error("Error while closing socket", err);
                }
            }
            // The entry is dropped after both success and IOException, so a later cancelled-key
            // callback for this channel gets a null attachment.
            attachments.remove(selChannel);
        }
    }
    /**
     * 当链接取消后
     */
    public void onCancelledKey(NioSelector selector, SelectionKey key) {
        SelectableChannel chanel = key.channel();
        logger.debug("handleCancelledKey(), socket={}", chanel);
        if (chanel != null) {
            Object attachment = attachments.get(chanel);
            attachments.remove(chanel);
            // A null failure marks cancellation rather than an I/O error; the attachment is null
            // when onConnectable already removed the entry.
            onConnectFailed(chanel, attachment, null);
        }
    }
}
