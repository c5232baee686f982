/*
 * Drives one non-blocking channel through a NioSelector and reports its events to a
 * ConnectionHandler. Each readable event reads into a new buffer and passes the bytes to the
 * handler. Each writable event drains the single pending write buffer. End of stream, I/O errors
 * and selector errors close the connection. An idle timer on a shared daemon Timer is restarted by
 * send and resume and cancelled on every read or write event. When the timer fires, read and write
 * interest are removed and the handler gets onTimeout. Interest changes are queued on the selector
 * with a callback that reports failures and closes.
 */
package com.b.n.d.b.connection;

import com.net.socket.selector.BaseHandler;
import com.net.socket.selector.ErrorCallback;
import com.net.socket.selector.NioSelector;
import com.net.socket.selector.ReadWriteHandler;
import com.b.n.d.b.handler.ConnectionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;
import java.util.Timer;
import java.util.TimerTask;

public class SocketConnection extends BaseHandler implements ReadWriteHandler, Connection2
{
    /**
     * One timer thread serves every connection, so idle tasks and the onTimeout callback run on
     * that thread rather than the selector's.
     */
    private static Timer timer	= new Timer("SimpleConnectionTimeoutTimer", true);
    
    private SelectableChannel	channel;
    private NioSelector			selector;
    private ByteBuffer			readBuffer;
    private ByteBuffer			writeBuffer;
    private ConnectionHandler	handler;
    private TimerTask			idleTask;
    /**
     * Idle delay in milliseconds, since it is passed to Timer.schedule; zero or less means no idle
     * timer is scheduled.
     */
    private int					idleTimeout;
    
    /**
     * Shared by all async interest changes; it notifies the handler only while one is still set,
     * then closes.
     */
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onError(IOException e)
        {
            logger.error("Serious error. Close socket", e);
            ConnectionHandler h = getHandler();
            if (h != null) {
                h.onError(SocketConnection.this, e);
            }
            close();
        }};
    
    // ----------------------------------------------------------------------
    public SocketConnection(
            NioSelector selector, SelectableChannel channel, ConnectionHandler handler) throws IOException
    {
        if (handler == null)
        {
            throw new IllegalArgumentException("handler cannot be null");
        }
        logger.trace("Create a new connection...");
        
        this.channel = channel;
        this.selector = selector;
        // The handler is set before the channel is registered, so read events arriving right after
        // registration find a handler.
        this.setHandler(handler);
        
        // idleTimeout is still 0 here, so nothing is scheduled; a later setIdleTimeout(5000) only
        // stores the value because idleTask is null, and the timer first starts on resume or send.
        resetIdleTimer();
        
        logger.trace("Register socket for reading");
        this.selector.register(this.channel, this, SelectionKey.OP_READ);
    }
    
    protected ConnectionHandler getHandler()
    {
        return handler;
    }
    
    protected void setHandler(ConnectionHandler handler)
    {
        this.handler = handler;
    }
    
    protected ByteBuffer getReadBuffer()
    {
        return readBuffer;
    }
    
    protected void setReadBuffer(ByteBuffer bufferToSet)
    {
        this.readBuffer = bufferToSet;
    }
    
    protected ByteBuffer getWriteBuffer()
    {
        return this.writeBuffer;
    }
    
    protected void setWriteBuffer(ByteBuffer buffer)
    {
        this.writeBuffer = buffer;
    }
    
    /**
     * Each call gives a new 2048-byte direct buffer, so one readable event delivers at most 2048
     * bytes.
     */
    protected ByteBuffer createReadBuffer()
    {
        return ByteBuffer.allocateDirect(2048);
    }
    
    protected ByteBuffer allocateBuffer(int bufferSize) {
        return ByteBuffer.allocateDirect(bufferSize);
    }
    
    // ----------------------------------------------------------------------
    protected void onEndOfStream(NioSelector selector, SelectionKey key)
    {
        ConnectionHandler h = getHandler();
        logger.trace("End Of stream. Closing channel, {}", h.toString());
        h.onEndOfStream(this);
        close();
    }
    
    // ----------------------------------
    protected int readFrom(ReadableByteChannel channel, ByteBuffer readBuffer) throws IOException
    {
        return channel.read(readBuffer);
    }
    
    protected int writeTo(WritableByteChannel channel, ByteBuffer buffer) throws IOException
    {
        return channel.write(buffer);
    }
    
    // ----------------------------------
    protected void dispatchData(NioSelector selector, SelectionKey key, ByteBuffer buffer, int count)
    {
        getHandler().onData(this, buffer, count);
    }
    
    // ----------------------------------------------------------------------
    protected void onNothingRead(NioSelector selector, SelectionKey key)
    {
        registerInterest(SelectionKey.OP_READ);
    }
    
    protected void onWriteComplete(NioSelector selector, SelectionKey key)
    {
        // The pending buffer is cleared before the handler is told, so the handler may call send
        // from onWriteComplete without hitting the pending-write check.
        setWriteBuffer(null);
        getHandler().onWriteComplete(this);
    }
    
    // ----------------------------------------------------------------------
    @Override
    public void onReadable(NioSelector selector, SelectionKey key, ReadableByteChannel channel)
    {
        // Activity stops the idle countdown; it restarts only through resume or send.
        cancelIdleTimer();
        
        try
        {
            // With the default createReadBuffer, each read gets a new buffer, so the one passed to
            // the handler is not overwritten by a later read.
            setReadBuffer(createReadBuffer());
            ByteBuffer readBuffer = getReadBuffer();
            if (readBuffer == null)
            {
                logger.warn("Cannot create read buffer.");
                close();
                return;
            }
            
            readBuffer.clear();
            int count = readFrom(channel, readBuffer);
            // A count of -1 means the peer closed, 0 re-adds read interest, and a positive count
            // is dispatched.
            if (count == -1)
            {
                onEndOfStream(selector, key);
            }
            else if (count == 0)
            {
                onNothingRead(selector, key);
            }
            else {
                // After reading 300 bytes the position is 300; flip sets position 0 and limit 300
                // so the handler sees exactly the read bytes.
                readBuffer.flip();
                // Read interest is not re-added after data; the handler calls resume to receive
                // more.
                dispatchData(selector, key, readBuffer, count);
            }
        }
        catch (IOException e)
        {
            getHandler().onError(this, e);
            logger.error("Serious error. Close socket, " + getHandler(), e);
            
            close();
        }
    }
    
    @Override
    public void onWritable(NioSelector selector, SelectionKey key, WritableByteChannel channel)
    {
        cancelIdleTimer();
        try
        {
            ByteBuffer buffer = getWriteBuffer();
            if (buffer != null) 
            {
                // One write may be partial, so the remainder stays in the buffer and write
                // interest is added again until nothing remains.
                writeTo(channel, buffer);
                if (buffer.hasRemaining()) 
                {
                    // Still something left to write, so register for writing again
                    registerInterest(SelectionKey.OP_WRITE);
                }
                else
                {
                    onWriteComplete(selector, key);
                }
            }
        }
        catch (IOException e)
        {
            logger.error("Serious error. Close socket, " + getHandler(), e);
            getHandler().onError(this, e);
            
            close();
        }
    }
    
    // ----------------------------------------------------------------------
    @Override
    public void onFatalException(NioSelector selector, SelectionKey key, Exception e)
    {
        // Closing after any fatal selector exception; a failure while closing is only logged.
        try {
            close();
        }
        catch (Exception ex) {
            logger.warn("Error while closing socket on exception!", ex);
        }
    }
    
    // ----------------------------------------------------------------------
    @Override
    public int getIdleTimeout()
    {
        return idleTimeout;
    }
    
    @Override
    public void setIdleTimeout(int timeout)
    {
        this.idleTimeout = timeout;
        // An active timer is restarted with the new delay; with no active timer the value waits
        // for the next resume or send.
        if (idleTask != null)
        {
            resetIdleTimer();
        }
    }
    
    // ----------------------------------------------------------------------
    private TimerTask createIdleTask()
    {
        return new TimerTask() {
            @Override
            public void run()
            {
                onIdleTimeout();
                ConnectionHandler h = getHandler();
                if (h != null)
                {
                    h.onTimeout(SocketConnection.this);
                }
            }};
    }
    
    private void resetIdleTimer()
    {
        // Cancelling first keeps at most one pending idle task per connection.
        cancelIdleTimer();
        if (idleTimeout > 0)
        {
            idleTask = createIdleTask();
            timer.schedule(idleTask, idleTimeout);
        }
    }
    
    private void cancelIdleTimer()
    {
        if (idleTask != null)
        {
            idleTask.cancel();
            idleTask = null;
        }
    }
    
    // ----------------------------------------------------------------------
    @Override
    public void resume()
    {
        // Restarts the idle countdown and asks the selector for further read events.
        resetIdleTimer();
        registerInterest(SelectionKey.OP_READ);
    }
    
    // ----------------------------------------------------------------------
    protected void afterSend()
    {
        // Every send restarts the idle countdown and requests a writable event to start draining.
        resetIdleTimer();
        registerInterest(SelectionKey.OP_WRITE);
    }
    
    private void registerInterest(int op) {
        selector.addInterestAsync(channel, op, errorCallback);
    }
    
    // ----------------------------------------------------------------------
    private void onIdleTimeout()
    {
        // Removing both interests stops all further read and write events until resume or send
        // adds them back.
        selector.removeInterestAsync(channel, SelectionKey.OP_WRITE | SelectionKey.OP_READ, errorCallback);
    }
    
    // ----------------------------------------------------------------------
    @Override
    public void send(ByteBuffer buffer, boolean copy)
    {
        // Only one write may be in flight; the buffer is cleared only when fully written or on
        // close.
        if (getWriteBuffer() != null) {
            throw new IllegalStateException("You should not send a new packet before the previous is completed.");
        }
        
        if (copy) {
            // The copy has exactly the remaining bytes, for example 100 when the source has
            // position 10 and limit 110. put advances the source to its limit, and flip makes the
            // copy readable from 0.
            ByteBuffer tmp = allocateBuffer(buffer.remaining());
            tmp.clear();
            tmp.put(buffer);
            tmp.flip();
            setWriteBuffer(tmp);
        }
        else {
            // Without a copy, the caller's buffer is written later, so its contents and position
            // must not change until the write completes.
            setWriteBuffer(buffer);
        }
        afterSend();
    }
    
    // ----------------------------------------------------------------------
    @Override
    public void close()
    {
        // Cancelling the timer first stops a pending idle task from touching a closed connection.
        cancelIdleTimer();
        
        try
        {
            setReadBuffer(null);
            setWriteBuffer(null);
            
            logger.trace("Close socket");
            channel.close();
        }
        catch (IOException ex)
        {
            logger.error("error while closing socket", ex);
        }
        finally
        {
            // onClosed runs even if closing the channel fails. Clearing the handler afterwards
            // means a second close does not notify it again.
            ConnectionHandler h = getHandler();
            if (h != null)
            {
                h.onClosed(this);
                setHandler(null);
            }
        }
    }
}
