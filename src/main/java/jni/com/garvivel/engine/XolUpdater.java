/*
 * Owns a native updater created from a file's native handle. It is run with a URL, can be aborted
 * from another thread, and is released in finalize.
 */
package jni.com.garvivel.engine;

class XolUpdater {

    ///// Member Variables /////

    private long _baseptr;

    ///// Constructors /////

    XolUpdater(long baseptr) {
        _baseptr = XolUpdater.create(baseptr);
    }

    @Override
    protected void finalize() throws Throwable {
        if (_baseptr != 0)
            XolUpdater.destroy(_baseptr);

        super.finalize();
    }

    ///// Interface Methods /////

    public void run(final String url) {
        XolUpdater.run(_baseptr, url);
    }

    public void abort() {
        XolUpdater.abort(_baseptr);
    }

    ///// Utility Methods /////

    private static native long create(long baseptr);

    private static native void destroy(long baseptr);

    private static native boolean run(long baseptr, String url);

    private static native void abort(long baseptr);
}
