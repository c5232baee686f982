package com.platform.service;

/**
 * A component whose cached state is dropped when the user or the user's settings change.
 */
public interface Refreshable {

    void refresh();
}
