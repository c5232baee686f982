/*
 * Wraps a native handle that is created from a file path and a type. Each accessor passes that
 * handle to a native method, and finalize releases it. update runs a native updater on a
 * background thread, allows only one updater at a time, and lets abortUpdate interrupt it through
 * the shared updater field. check asks the native side for a category for a URL and wraps the
 * result in a CategorySet.
 */
package jni.com.garvivel.engine;

import com.ralmelix.livemark.category.CategorySet;
import com.garvivel.engine.Engine;

import java.io.File;
import java.util.Date;

import jni.com.garvivel.os.NativeUtils;

import org.slf4j.Logger;

public class XolFile {

    static final Logger log = Engine.LOG;

    ///// Member Variables /////

    private static final boolean isAvailable;

    static {
        // The load result is stored once and is only reported by isAvailable.
        isAvailable = NativeUtils.loadLibraryWithName("jxooloo", false);
    }

    public static boolean isAvailable() {
        return isAvailable;
    }

    public enum Type {
        Undefined,
        Black,
        White,
        School
    }

    ///// Constructors /////

    public XolFile(File file, Type type) {
        // The enum ordinal is what reaches native code (Undefined 0, Black 1, White 2, School 3),
        // so reordering the constants changes the values passed.
        _baseptr = create(file.getAbsolutePath(), type.ordinal());
    }

    @Override
    protected void finalize() throws Throwable {
        if (_baseptr != 0)
            destroy(_baseptr);

        super.finalize();
    }

    public boolean isValid() {
        return isValid(_baseptr);
    }

    public boolean load() {
        // Returns true only if the native load succeeds and the handle is valid afterwards. A
        // failed load skips the validity check.
        return (load(_baseptr) && isValid());
    }

    public long getCountOfDomain() {
        return (getCountOfDomain(_baseptr));
    }

    public Date getContentDate() {
        // The native value is interpreted as milliseconds since the epoch.
        return new Date(getDate(_baseptr));
    }

    public String getUpdateURL() {
        return updateURL;
    }

    public void setUpdateURL(final String updateURL) {
        this.updateURL = updateURL;
    }

    public void update() {
        synchronized (this) {
            // A second call while an update is running does nothing. The worker thread clears the
            // field under the same lock once it finishes, so a later call can start a new update.
            if (this.updater == null) {
                updater = new XolUpdater(_baseptr);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The URL is read when the thread runs, not when update was called.
                        updater.run(updateURL);
                        synchronized (XolFile.this) {
                            updater = null;
                        }
                    }
                }).start();
            }
        }
    }

    public void abortUpdate() {
        synchronized (this) {
            // When no update is running, this does nothing.
            if (updater != null)
                updater.abort();
        }
    }

    private String updateURL;
    private volatile XolUpdater updater;

    ///// Interface Methods /////

    public CategorySet check(String url) {
        try {
            final int category = checkURL(_baseptr, url);
            // A native result of 0xffff yields null instead of a CategorySet.
            return category != 0xffff ? new CategorySet(category) : null;
        } catch (final IllegalArgumentException e) {
            log.warn("xol url check failed", e);
            return null;
        }
    }

    private native long create(String filename, int type);

    private native boolean load(long baseptr);

    ///// Utility Methods /////

    private native void destroy(long baseptr);

    private native long getDate(long baseptr);

    private native long getCountOfDomain(long baseptr);

    private native int checkURL(long baseptr, String url);

    private native boolean isValid(long baseptr);

    private long _baseptr;

}
