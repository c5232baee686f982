/*
 * Keeps one ClientInfo record in current, created blank on start after the entity is registered.
 * Reads call refreshCurrent, which adopts the first stored match if any. Saves copy the passed
 * values into current and write current.
 */
package com.ralmelix.livemark.home.admin;

import app.annotation.NonNull;
import com.ralmelix.livemark.service.ClientInfo;
import com.store.entity.Entity;

import java.util.Date;

/**
 * Component tracking single entity data for the service
 */
public abstract class SingleEntityManager extends AbstractDataManager<ClientInfo> {

    protected ClientInfo current;

    @Override
    public void start() {
        super.start();
        current = createNew();
    }

    /**
     * @return the actual server entry or null if there is none
     */
    public ClientInfo fetchCurrent() {
        return findMatching(current);
    }

    @Override
    public int saveEntity(@NonNull ClientInfo query) {
        // The argument itself is not written; its values land in current.
        current.copyFrom(query);
        return super.saveEntity(current);
    }

    public ClientInfo refreshCurrent() {
        ClientInfo entry = fetchCurrent();
        if (entry != null) {
            // With no stored entry, current keeps its in-memory values, so getters never receive
            // null.
            this.current = entry;
        }
        return current;
    }

    public String getName() {
        return refreshCurrent().getClient();
    }

    public String getDescription() {
        return refreshCurrent().getSerial();
    }

    public Date getDate() {
        return refreshCurrent().getExpiration();
    }

    @Override
    public ClientInfo createNew() {
        return new ClientInfo();
    }

    @Override
    protected Class<? extends Entity> entityClass() {
        return ClientInfo.class;
    }
}
