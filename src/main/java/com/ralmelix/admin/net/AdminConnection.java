/*
 * Turns a socket byte stream into SppMessage objects and back for one admin peer. dispatchData
 * appends incoming bytes to a growable buffer, processReceiveBuffer cuts out each complete
 * message, and handleAdminMessage either closes the connection or hands the message to the owning
 * AdminHandler's dispatch. Outgoing messages are serialized by send into a bounded queue and
 * written one at a time, with onWriteComplete pulling the next. closeGracefully moves the state
 * from Connected to Closing; close sets it to Closed, after which received data and sends are
 * refused.
 */
package com.ralmelix.admin.net;

import static com.ralmelix.admin.net.AdminConnection.ConnectionState.Closed;
import static com.ralmelix.admin.net.AdminConnection.ConnectionState.Closing;
import static com.ralmelix.admin.net.AdminConnection.ConnectionState.Connected;
import static com.ralmelix.admin.net.MessageTypes.MSG_CLOSE;
import static com.ralmelix.admin.net.MessageTypes.MSG_DEFAULT;

import com.net.socket.selector.NioSelector;
import com.b.n.d.b.connection.SocketConnection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class AdminConnection extends SocketConnection {

    public enum ConnectionState {
        Connected,
        Closing,
        Closed
    }


    /**
     * Count of valid bytes at the start of receiveBuffer; anything beyond it is stale.
     */
    int bufferedBytes;
    byte[] receiveBuffer = new byte[1024];

    private ConnectionState state = Connected;

    /**
     * Holds serialized messages waiting to be written; with 64 slots, the add in send throws
     * IllegalStateException once 64 are queued.
     */
    Queue<byte[]> sendQueue = new ArrayBlockingQueue<byte[]>(64);

    public AdminConnection(NioSelector selector,
                           SelectableChannel channel, AdminHandler handler
    ) throws IOException {
        super(selector, channel, handler);
        logger.trace("NGAdminConnection - socket: {}", channel);
    }

    private AdminHandler getOwner() {
        return (AdminHandler) super.getHandler();
    }

    protected void handleAdminMessage(SppMessage message) {
        // Only a close message with the default subtype closes the connection; every other
        // message, including a close with another subtype, goes to the owner.
        if (message.getMessageType() == MSG_CLOSE && message.getSubtype() == MSG_DEFAULT) {
            close();
        } else {
            getOwner().dispatch(this, message);
        }
    }

    private void processReceiveBuffer() {
        boolean again;
        do {
            again = false;
            if (bufferedBytes >= SppMessage.HEADER_SIZE) {
                int bodyLength = SppMessage.readBodyLength(receiveBuffer);
                // A negative length, which readInt yields when the top byte is 0x80 or more,
                // cannot be framed, and neither can one whose sum with the header would overflow
                // int, so the connection is dropped.
                if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - SppMessage.HEADER_SIZE) {
                    logger.warn("Invalid message body length {}, closing connection", bodyLength);
                    close();
                    return;
                }
                // For example, with 30 bytes buffered and a body length of 4, last is 28, one
                // message is handled, and the 2 leftover bytes move to the front before the loop
                // checks again.
                int last = bodyLength + SppMessage.HEADER_SIZE;
                if (bufferedBytes >= last) {
                    final SppMessage message = new SppMessage(receiveBuffer, 0, last);
                    handleAdminMessage(message);
                    bufferedBytes -= last;
                    if (bufferedBytes > 0) {
                        System.arraycopy(receiveBuffer, last, receiveBuffer, 0, bufferedBytes);
                    }
                    again = true;
                }
            }
        } while (again);
        resume();
    }

    @Override
    protected void dispatchData(NioSelector selector, SelectionKey key, ByteBuffer buffer, int count) {
        if (state != Connected) {
            logger.warn("Receive data while closing connection.");
            return;
        }
        int len = receiveBuffer.length;
        int needed = bufferedBytes + count;
        // Doubles until the data fits: 1000 buffered plus 100 received needs 1100, so 1024 becomes
        // 2048. Near the int limit it jumps straight to the exact size needed.
        while (needed > len) {
            len = len <= Integer.MAX_VALUE / 2 ? len * 2 : needed;
        }
        if (len > receiveBuffer.length) {
            final byte[] newBuffer = new byte[len];
            System.arraycopy(receiveBuffer, 0, newBuffer, 0, bufferedBytes);
            receiveBuffer = newBuffer;
        }

        if (buffer != null && count > 0) {
            buffer.get(receiveBuffer, bufferedBytes, count);
            bufferedBytes += count;
        }
        processReceiveBuffer();
    }

    private void sendNext() {
        if (!sendQueue.isEmpty()) {
            setWriteBuffer(ByteBuffer.wrap(sendQueue.poll()));
            afterSend();
        } else {
            setWriteBuffer((ByteBuffer) null);
        }
    }

    @Override
    protected void onWriteComplete(NioSelector selector, SelectionKey key) {
        // While Closing, send refuses new messages, so the queue only drains and the connection
        // closes once it is empty.
        if (state == Closing && sendQueue.isEmpty()) {
            close();
        } else if (state == Closing) {
            sendNext();
        } else if (state == Connected) {
            sendNext();
            getOwner().onConnected(this);
        }
    }

    public void send(SppMessage message) throws IOException {
        if (state == Connected) {
            sendQueue.add(message.toBytes());
            if (getWriteBuffer() == null) {
                sendNext();
            }
        } else {
            logger.warn("Trying to send message on invalid connection");
        }
    }

    @Override
    public void close() {
        state = Closed;
        super.close();
    }

    public void closeGracefully(boolean force) {
        if (force) {
            close();
        } else if (state != Connected) {
            logger.warn("Closing but not connected");
        } else {
            logger.trace("Send Close Notification");
            try {
                // The send happens before the state change because send drops messages unless the
                // state is Connected.
                send(new SppMessage(MSG_CLOSE, MSG_DEFAULT, 0, null));
                state = Closing;
            } catch (IOException e) {
                logger.error("Exception while preparing 'close' message. Ignore and force close", e);
                close();
            }
        }
    }

    /** Bytes received and not yet handled, the message being handled included. */
    public int pendingBytes() {
        return bufferedBytes;
    }

    public ConnectionState getState() {
        return state;
    }
}
