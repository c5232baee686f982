package com.ralmelix.livemark.home.admin;

import com.b.util.Version;
import com.store.entity.Entity;

/**
 * Listener for changes in the user service (notifies user entity changes and version changes)
 */
public interface DataListener {

    /**
     * Event notifying that an entity has changed
     * @param entity the entity that has changed
     * @param service the service instance that has detected the change (may act also as an event source)
     */
    void onEntityChanged(Entity entity, AbstractDataManager service);

    /**
     * Executed when the version changes
     * @param previousVersion the previously active version
     * @param currentVersion the new version
     */
    void onScheduleChanged(Version previousVersion, Version currentVersion);
}
