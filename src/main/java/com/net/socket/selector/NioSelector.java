package com.net.socket.selector;

import com.jalnedor.common.Foundation;
import com.b.util.IoUtils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.WritableByteChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * This class is a wrapper for java.nio {@link Selector}. It expose the event
 * handlers and handle operations like Channel registration.
 *
 * User should use {@link #stop(long, java.util.concurrent.TimeUnit)} when
 * wishing to shutdown the service.
 *
 */
public class NioSelector {

    /**
     * Foundation's logging service.
     */
    protected static final Logger logger = Foundation.LOG;
    /**
     * The wrapped selector
     */
    private Selector selector;
    /**
     * The thread where the selector run. It is null if not running.
     * Also, it allow checking if operation are done from the selector's thread.
     */
    private Thread thread;
    /**
     * Indicate if selector should run. This internal flag prevent worker
     * threads to restart selector after shutdown.
     */
    private boolean running = true;
    /**
     * Hint to notify we are trying to close selector.
     */
    private boolean closing = false;
    /**
     * List of Asynchronous operations that should run in selector thread.
     */
    private Queue<AsyncOperation> pendingOperations = new ConcurrentLinkedQueue<AsyncOperation>();


    /**
     * CTor. Open a new selector from default SelectorProvider
     */
    public NioSelector() throws IOException {
        this(SelectorProvider.provider());
    }

    /**
     * CTor. Open a selector provided by provider.
     */
    public NioSelector(SelectorProvider provider) throws IOException {
        this.selector = provider.openSelector();
    }

    protected Selector getSelector() {
        return selector;
    }

    public void start() {
        synchronized (this) {
            // A non-null thread means the loop is running. running false means stop() was called,
            // and nothing sets it back to true, so a stopped selector can never be started again.
            if (this.thread != null || !this.running) {
                throw new IllegalStateException("Selector already opened !");
            }

            // The thread is assigned under the lock, so a second start() call fails before the
            // first thread has even run.
            this.thread = new Thread(new Runnable() {
                public void run() {
                    runLoop();
                }
            }, "Selector Thread");
        }

        this.thread.start();
    }

    /**
     * Stop from calling thread
     * If timeout is &gt; 0 call will be blocked until the selector terminate.
     *
     * You should not stop() a selector from a SelectorHandler.
     *
     * @param timeoutDelay max wait delay for stopping the selector.
     * @param unit the time unit the delay.
     * @throws TimeoutException when unable to fully stop after the timeout delay.
     */
    public void stop(long timeoutDelay, TimeUnit unit) throws TimeoutException {
        synchronized (this) {
            if (!running) {
                return;
            }

            // Closing to notify not to close from there.
            this.closing = true;
            // Force loop's end.
            this.running = false;
            // When stop() is called from a handler on the selector thread, it only sets the flags.
            // Waiting here would never end, because the loop cannot reach its notify until this
            // call returns.
            if (thread == Thread.currentThread()) {
                return;
            }
            // Never started: no loop will register the queued channels or clean up; do both here.
            if (thread == null) {
                this.closing = false;
                processPendingOperations();
                closeAllChannels();
                return;
            }



            // Makes select(1000) return at once instead of up to one second later.
            selector.wakeup();

            if (timeoutDelay > 0) {
                try {
                    // timedWait releases this monitor, so the cleanup block in runLoop can take it
                    // and notify. If closing is still true afterwards, the loop has not finished.
                    // Clearing closing stops a late notify from targeting nobody.
                    unit.timedWait(this, timeoutDelay);
                    if (this.closing) {
                        this.closing = false;
                        throw new TimeoutException("Selector closing timeout");
                    }
                } catch (InterruptedException e) {
                    // Interrupted: give up waiting, keep the interrupt status and report the unfinished stop.
                    this.closing = false;
                    Thread.currentThread().interrupt();
                    throw new TimeoutException("Selector closing interrupted");
                }
            }
        }
    }

    /**
     * Main loop that handles selection.
     */
    private void runLoop() {

        this.logger.info("Start Selector thread");
        // start() already set this field. Setting it again from inside the thread keeps the field
        // equal to the running thread.
        this.thread = Thread.currentThread();
        int readyCount = 0;

        // ------------------------------------------------------------
        // Main processing loop
        // ------------------------------------------------------------
        while (this.running) {
            // Handle any async operation pending
            processPendingOperations();

            // A pending operation may have called stop() from this thread, so check again before
            // blocking in select.
            if (!this.running) {
                break;
            }

            readyCount = 0;
            try {
                // The one-second timeout means running and pending operations are checked at least
                // once a second, even without a wakeup().
                readyCount = this.selector.select(1000);
            } catch (ClosedSelectorException e) {
                this.logger.warn("Selector closed. Why do you try to select?");
                this.running = false;
            } catch (IOException e) {
                // Do not stop from this. simply ignore it.
                this.logger.warn("Ignore I/O exception while selecting.");
                // Returns to the top of the loop, so queued operations still run after a failed
                // select.
                continue;
            }

            if (!this.running || readyCount <= 0) {
                continue;
            }

            // Handle key selections.
            Set<SelectionKey> keys = selector.selectedKeys();
            Iterator<SelectionKey> iter = keys.iterator();

            // Checking running here lets a stop() made by a handler skip the remaining ready keys.
            while (this.running && iter.hasNext()) {
                SelectionKey selKey = iter.next();
                // The selector never removes keys from the selected set itself. A key left in the
                // set would be handled again on the next pass.
                iter.remove();

                try {
                    if (selKey.isValid()) {
                        // For example, interest OP_READ|OP_WRITE (5) with OP_READ (1) ready leaves
                        // interest 4. The handler must add OP_READ back to be told about more
                        // data.
                        int readyOps = selKey.readyOps();
                        // Disable handled op. Handler will restore op if needed.
                        selKey.interestOps(selKey.interestOps() & ~readyOps);
                        processKey(selKey, (SelectorHandler) selKey.attachment());
                    } else {
                        ((SelectorHandler) selKey.attachment()).onInvalidKey(this, selKey);
                    }
                } catch (Exception e) {
                    // Keep running. Log this
                    this.logger.error("Exception raised while handling selector operation.", e);
                }
            }
        }

        // ------------------------------------------------------------
        // Processing done. Clean up.
        // ------------------------------------------------------------
        closeAllChannels();

        // Clearing thread makes isRunning() false. notify() is sent only while a stop() caller is
        // still waiting, because a timed-out stop() has already cleared closing.
        synchronized (this) {
            this.thread = null;
            if (this.closing) {
                this.closing = false;
                this.notify();
            }
        }
        this.logger.info("Exit Selector runloop.");
    }

    /**
     * send operation returned by SelectionKey to handler method.
     * Exceptions raised by the handler are reported back to it.
     *
     * @param selKey the reported key
     * @param handler the handler in key's attachment.
     */
    protected void processKey(SelectionKey selKey, SelectorHandler handler) {

        try {
            // Accept and connect are exclusive branches. Read and write can both be delivered in
            // the same pass.
            if (selKey.isAcceptable()) {
                ((AcceptHandler) handler).onAcceptable(this, selKey);

            } else if (selKey.isConnectable()) {
                ((ConnectHandler) handler).onConnectable(this, selKey);

            } else {
                // A handler that is not a ReadWriteHandler fails this cast with
                // ClassCastException. That is caught below and reported through onFatalException.
                ReadWriteHandler readWriteHandler = (ReadWriteHandler) handler;

                if (selKey.isReadable()) {
                    readWriteHandler.onReadable(this, selKey, (ReadableByteChannel) selKey.channel());
                }
                // onReadable may close the channel or cancel the key. The validity check keeps
                // onWritable from running on a dead key.
                if (selKey.isValid() && selKey.isWritable()) {
                    readWriteHandler.onWritable(this, selKey, (WritableByteChannel) selKey.channel());
                }
            }

        } catch (CancelledKeyException e) {
            // Cancelling a key while it is being handled makes later key calls throw
            // CancelledKeyException.
            handler.onCancelledKey(this, selKey);
        } catch (Exception e) {
            // A fatal error occured while handling requested operation.
            handler.onFatalException(this, selKey, e);
        }
    }

    /**
     * Close all channels registered in this selector, their closeable
     * attachments, and then the selector itself.
     * 
     */
    protected void closeAllChannels() {

        this.logger.info("Closing selector channels");

        // keys() still holds cancelled keys until the next select, so those channels are closed
        // too. If a channel close fails, that key's attachment is not closed.
        for (SelectionKey key : this.selector.keys()) {
            try {
                key.channel().close();

                Object attachment = key.attachment();
                if (attachment instanceof Closeable) {
                    ((Closeable)attachment).close();
                }
            } catch (IOException ex) {
                this.logger.error("error while closing channel for key: " + key, ex);
            }
        }

        try {
            // The selector is closed last, after every registered channel.
            this.selector.close();
        } catch (IOException ex) {
            this.logger.error("error while closing selector", ex);
        }
    }

    /**
     * Check if current thread is the same as selector's thread.
     *
     * @throws IOException when called from another thread while the selector runs.
     */
    private void checkSelectorThread() throws IOException {
        // A null thread (before start or after the loop exits) allows calls from any thread.
        if (this.thread != null && Thread.currentThread() != this.thread) {
            throw new IOException("Method can only be called from selector thread");
        }
    }

    /**
     * Register given channel and attach handler to key.
     * If the channel is already registrered then interests in channel
     * will be replaced by given one.
     *
     * Must be called from the selector's thread.
     *
     * @param ops The Operations that will be reported.
     * @throws IllegalArgumentException when Channel is registered to a different selector.
     */
    public void register(SelectableChannel selChannel, SelectorHandler handler, int ops) throws IOException {

        checkSelectorThread();

        if (selChannel == null) {
            throw new IllegalArgumentException("Target channel must not be null");
        }

        // A channel already registered here only gets its handler and interest replaced, and
        // onRegistered is not called again. A channel registered only with another selector is
        // rejected.
        if (selChannel.isRegistered()) {
            SelectionKey key = selChannel.keyFor(this.selector);
            if (key != null) {
                if (handler != key.attachment()) {
                    attachHandler(key, handler);
                }
                setInterestOps(key, ops);
                return;
            }

            throw new IllegalArgumentException("Target already registred");
        }

        if (!selChannel.isOpen()) {
            throw new IOException("Channel is not open.");
        }

        // Rejects operations the channel cannot support, for example OP_READ on a
        // ServerSocketChannel.
        if ((ops & ~selChannel.validOps()) != 0) {
            throw new IllegalArgumentException("Invalid operation for this channel.");
        }

        // These type checks match the casts in processKey, so a mismatched handler fails here
        // rather than on the first event.
        if (((ops & SelectionKey.OP_READ) != 0 || (ops & SelectionKey.OP_WRITE) != 0) && !(handler instanceof ReadWriteHandler)) {
            throw new IllegalArgumentException("handler should be a read/write handler for this operation");
        }

        if (((ops & SelectionKey.OP_ACCEPT) != 0) && !(handler instanceof AcceptHandler)) {
            throw new IllegalArgumentException("handler should be a server handler for this operation");
        }

        if (((ops & SelectionKey.OP_CONNECT) != 0) && !(handler instanceof ConnectHandler)) {
            throw new IllegalArgumentException("handler should be a client handler for this operation");
        }

        // Selector registration requires non-blocking mode. A blocking channel would throw
        // IllegalBlockingModeException.
        selChannel.configureBlocking(false);
        SelectionKey key = selChannel.register(this.selector, ops, handler);

        // If onRegistered fails, the key is cancelled so no events reach a half-initialised
        // handler. The channel itself stays open.
        try {
            handler.onRegistered(this, key);
        } catch (Exception e) {
            key.cancel();
            throw IoUtils.createIOException("Error while registring the channel", e);
        }
    }

    /**
     * Do an asynchronous registration with specified operations.
     * The call will not wait on registration job completion, meaning
     * the channel can receive operations before the handler got notified.
     * It will call key's attachment {@link SelectorHandler#onRegistered(
     * NioSelector, java.nio.channels.SelectionKey)
     * onRegistered(selector, key)} implementation once the registration process
     * is done and ready to accept I/O operations.
     *
     * From the selector's thread the registration runs at once; otherwise it
     * is queued and the selector is woken up.
     *
     * @param selChannel The channel to register
     * @param handler    Handler to put in key's attachment
     * @param ops        initial interests
     * @param eh         optional callback to notify I/O issues when executing the diffred register call.
     */
    public void registerAsync(final SelectableChannel selChannel, final SelectorHandler handler, final int ops, ErrorCallback eh) {
        // Failures surface through eh, or are logged when eh is null. They are never thrown to the
        // caller.
        executeOrQueue(new AsyncOperation(eh) {

            protected void doExecute() throws IOException {
                register(selChannel, handler, ops);
            }

            ;
        });
    }

    /**
     * Restore  or add interest in SelectionKey.
     * Must be called from the selector's thread.
     *
     * @param channel target channel
     * @param interest interest to add
     */
    public void addInterest(SelectableChannel channel, int interest) throws IOException {
        checkSelectorThread();
        SelectionKey key = channel.keyFor(this.selector);

        // A missing or cancelled key is silently ignored.
        if (key == null || !key.isValid()) {
            return;
        }
        setInterestOps(key, key.interestOps() | interest);
    }

    public void addInterestAsync(final SelectableChannel channel, final int interest, ErrorCallback eh) {
        executeOrQueue(new AsyncOperation(eh) {

            protected void doExecute() throws IOException {
                addInterest(channel, interest);
            }
        });
    }

    /**
     * Remove or clear interest in SelectionKey.
     * Must be called from the selector's thread.
     *
     * @param channel target channel
     * @param interest interest to remove
     */
    public void removeInterest(SelectableChannel channel, int interest) throws IOException {
        checkSelectorThread();
        SelectionKey key = channel.keyFor(this.selector);
        if (key == null || !key.isValid()) {
            return;
        }
        setInterestOps(key, key.interestOps() & ~interest);
    }

    public void removeInterestAsync(final SelectableChannel channel, final int interest, ErrorCallback eh) {
        executeOrQueue(new AsyncOperation(eh) {

            protected void doExecute() throws IOException {
                removeInterest(channel, interest);
            }
        });
    }

    /**
     * Set new interest on the key.
     *
     * @param key target key
     * @param interest new interest set
     * @throws IOException when the key was cancelled
     */
    private void setInterestOps(SelectionKey key, int interest) throws IOException {
        try {
            key.interestOps(interest);
        } catch (CancelledKeyException e) {
            throw IoUtils.createIOException("Failed to change channel interest.", e);
        }
    }

    /**
     * @return true if selector is running accordingly to JVM.
     */
    @Deprecated
    public boolean isRunning() {
        return this.running && this.thread != null;
    }

    /**
     * Execute and dequeue pending operations from other threads.
     * Must be called from selector's thread.
     */
    protected void processPendingOperations() {
        AsyncOperation op = null;
        // Drains until empty, including operations queued while draining. Operations run in FIFO
        // order.
        while ((op = pendingOperations.poll()) != null) {
            try {
                op.execute();
            } catch (Exception e) {
                this.logger.error("Unexpected exception while handling async operation", e);
            }
        }
    }

    /**
     * Execute operation or queue it for selector's thread. Calling this
     * method will wakeup selector.
     *
     * @param op the operation to run
     */
    protected void executeOrQueue(AsyncOperation op) {
        // On the selector thread the operation runs inline before this method returns. From any
        // other thread it is queued and runs on the next loop pass.
        if (Thread.currentThread() == this.thread) {
            op.execute();
        } else {
            pendingOperations.add(op);
            selector.wakeup();
        }
    }

    private SelectorHandler attachHandler(SelectionKey key, SelectorHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Handler must not be null.");
        }
        // Returns the handler that was attached before.
        return (SelectorHandler) key.attach(handler);
    }

    /**
     * Replace current attached handler for specified channel.
     * The new handler's {@link SelectorHandler#onRegistered(NioSelector, java.nio.channels.SelectionKey) }
     * will not be called. Only the value returned from key's attachment
     * will change for future handler call back.
     *
     * @param selChannel A registered channel
     * @param handler The handler to use
     * @return  The replaced handler.
     * @throws IllegalArgumentException If channel is not registered
     * to this selector.
     */
    @Deprecated
    public SelectorHandler replaceHandler(SelectableChannel selChannel, SelectorHandler handler) {
        SelectionKey key = selChannel.keyFor(this.selector);
        if (selChannel.keyFor(this.selector) == null) {
            throw new IllegalArgumentException("Invalid Channel.");
        }

        return attachHandler(key, handler);
    }

    /**
     * Captures a selector call so it can run later on the selector thread, with I/O failures sent
     * to an optional callback.
     */
    private static abstract class AsyncOperation {

        private ErrorCallback callBack;

        protected AsyncOperation(ErrorCallback callBack) {
            this.callBack = callBack;
        }

        protected abstract void doExecute() throws IOException;

        /**
         * Only IOException goes to the callback. Runtime exceptions propagate to
         * processPendingOperations, which logs them, or to the inline caller.
         */
        private void execute() {
            try {
                doExecute();
            } catch (IOException e) {
                if (callBack != null) {
                    callBack.onError(e);
                } else {
                    logger.error("async selector error", e);
                }
            }
        }
    }
}
