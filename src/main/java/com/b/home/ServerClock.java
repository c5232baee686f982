/*
 * Keeps a clock synchronized to a remote HTTP server's Date header. On start, one background
 * thread fetches that header and records System.nanoTime at the moment it arrives. getTimeMillis
 * then returns the remote time plus the monotonic time elapsed since. getTimeMillis waits for the
 * fetch to finish, while isSynced only reads a result that is already done. If the fetch fails or
 * the header is absent, the inherited clock answers instead. start must run before stop or any
 * time query.
 */
package com.b.home;

import com.ralmelix.common.util.net.NetworkUtils;
import com.store.platform.ZonedClock;
import com.garvivel.core.CoreResources;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class ServerClock extends ZonedClock {

    protected static final Logger log = CoreResources.logger;
    Future<SyncResult> syncTask;

    @Override
    public void start() {
        super.start();
        // The time source can be set (livemark.cfg or -D) to a server on this machine.
        Object setting = getManager().getAttribute( "garvivel.time.url" );
        // A configured attribute overrides the default time URL.
        final String timeUrl = setting != null ? setting.toString() : SyncResult.TIME_URL;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        syncTask = executor.submit( new Callable<SyncResult>() {
            @Override
            public SyncResult call() {
                SyncResult result = new SyncResult();
                try {
                    result.fetchRemoteTime( timeUrl );
                } catch( IOException e ) {
                    log.error( "ServerClock Sync error", e );
                }
                return result;
            }
        } );
        // Shutting down right after submit lets the single thread end once the fetch finishes.
        executor.shutdown();
    }

    @Override
    public boolean stop() {
        // Cancelling with interrupt stops a fetch that is still running.
        syncTask.cancel( true );
        syncTask = null;
        return super.stop();
    }

    @Override
    public long getTimeMillis() {
        // Passing true blocks until the fetch completes, which can take up to the connect and read
        // timeouts.
        SyncResult result = getSyncResult( true );
        if( result != null && result.isValid() )
            return result.elapsedMillis();

        return super.getTimeMillis();
    }

    private SyncResult getSyncResult( boolean b ) {
        try {
            // When b is false and the task has not finished, null is returned without waiting.
            return b || syncTask.isDone() ? syncTask.get() : null;
        } catch( InterruptedException e ) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        } catch( ExecutionException e ) {
            log.error( "ServerClock Sync error", e );
        }
        return null;
    }

    public boolean isSynced() {
        SyncResult result = getSyncResult( false );
        return result != null ? result.isValid() : false;
    }

    private static class SyncResult {
        private long remoteTimeMillis;
        private long localNanoTime;

        private static final String TIME_URL = "http://www.google.com/";

        private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis( 10 );

        private static final long READ_TIMEOUT_MILLIS = TIMEOUT_MILLIS;

        public void fetchRemoteTime( String timeUrl ) throws IOException {
            URL time = new URL( timeUrl );
            URLConnection connection = NetworkUtils.openConnection( time, TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS );
            try {
                if( connection instanceof HttpURLConnection )
                    ((HttpURLConnection) connection).setInstanceFollowRedirects( false );
                connection.connect();

                long date = connection.getDate();
                // getDate returns 0 when the header is absent, which leaves remoteTimeMillis at 0
                // and the result invalid.
                if( date > 0L ) {
                    this.remoteTimeMillis = date;
                    // Captured right after the header is read, so the elapsed time is measured
                    // from that moment.
                    this.localNanoTime = System.nanoTime();
                }
            } finally {
                NetworkUtils.close( connection );
            }
        }

        public long elapsedMillis() {
            assert isValid();
            long delta = System.nanoTime() - localNanoTime;
            // For example, a remote time of 1,000,000 ms and 2,500,000 ns elapsed gives 1,000,000
            // + 2 = 1,000,002 ms, because integer division drops the fraction.
            return remoteTimeMillis + delta / 1000000;
        }

        public boolean isValid() {
            return remoteTimeMillis > 0L;
        }
    }
}
