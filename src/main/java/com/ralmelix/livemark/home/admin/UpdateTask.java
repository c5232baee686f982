package com.ralmelix.livemark.home.admin;

/**
 * A component's background work, run on its own thread.
 */
public interface UpdateTask extends Runnable {
}
