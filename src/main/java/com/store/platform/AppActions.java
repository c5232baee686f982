/*
 * Callbacks for the application-level stop, about and preferences actions.
 */
package com.store.platform;

public interface AppActions {

    void stop();

    void about();

    void preferences();

}
