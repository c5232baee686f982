package com.ralmelix.livemark.home.admin;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.MiscUtils;
import com.b.component.ComponentHandle;
import com.b.component.ComponentListener;
import com.b.component.ManagedComponent;
import com.b.store.h2.DataStore;
import com.b.util.Version;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;
import app.annotation.NonNull;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for entity data store classes
 * @param <T> the user entity
 */
public abstract class AbstractDataManager<T extends Entity> extends ManagedComponent implements ComponentListener,
        DataListener {

    /**
     * Compared by equals in deleteEntity, which refuses to delete it.
     */
    public  T defaultEntity;
    private PersistenceMapper entityStore;
    // to be used in sync statements locking to the listeners object
    private final Collection<DataListener> listeners = new HashSet<>();

    @Override
    public synchronized void start() {
        super.start();
        registerEntity();
    }

    protected PersistenceMapper getEntityStore() {
        // Resolved on first use and kept for later calls.
        if (entityStore == null) {
            entityStore = requireComponent(PersistenceMapper.class);
        }
        return entityStore;
    }

    protected void registerEntity() {
        getEntityStore().introspectEntity(entityClass(), this);
    }

    /**
     * Checks whether the entity class is already registered
     * @return <code>true</code> if the entity class was already registered in the mapper
     */
    protected boolean isRegistered() {
        return getEntityStore().getClassMappingByType(entityClass()) != null;
    }

    @Override
    public boolean stop() {
        super.stop();
        // Reports whether the entity class is still registered with the mapper; subclasses act on
        // this result.
        return isRegistered();
    }

    protected abstract Class<? extends Entity> entityClass();

    /**
     * Find a persisted entity matching the query
     * @return the entity or null if no matching entity exists
     */
    public T findMatching(@NonNull T query) {
        final Collection<T> entities = findAll(query, getFilter(query));
        // When several entities match, the first one returned is used.
        return entities.isEmpty() ? null : entities.iterator().next();
    }

    protected DataStore.ValueSource getFilter(T query) {
        return getSchema().getValueSource();
    }

    /**
     * Find a matching entries and update the query
     * @param query the entry specifying the search properties
     * @param filter a custom filter for the searched entries
     * @return the retrieved entities
     */
    public Collection<T> findAll(@NonNull T query, DataStore.ValueSource filter) {
        // Every field of the query is loaded, not only the present ones.
        return getEntityStore().loadEntities(query, MiscUtils.arrayIterator(query.getDescriptor().getAllFields()), filter, query.getDescriptor());
    }

    /**
     * Writes the field states of the entry to the data store
     * @return the result of the write
     */
    public int saveEntity(@NonNull T query) {
        // Every field state is written, whatever its status, using the delete filter.
        return getEntityStore().saveEntities(query, query.getFieldStates().getStateMap().entrySet().iterator(), getDeleteFilter(query));
    }

    protected DataStore.ValueSource getDeleteFilter(T query) {
        return getSchema().getValueSource();
    }

    /**
     * @return a new user entity instance to be used in a filter query
     */
    public abstract T createNew();

    /**
     * Adds the loaders for this entry
     * @param dynamicType the entity type for this entry
     * @param mappings the mappings to which to add the loaders
     */
    public abstract void addLoaders(DynamicType dynamicType, Set<FieldMapping> mappings);

    protected abstract DataStore getSchema();

    protected T ensureEntity(T tTrafficDAO) {
        // All fields become hollow and only the keys are synced, so the lookup matches by key
        // alone.
        tTrafficDAO.getFieldStates().setAllStates(DynamicType.Field.FieldStatus.HOLLOW);
        for (DynamicType.Field keyField : tTrafficDAO.getDescriptor().getSyncedFields()) {
            tTrafficDAO.getFieldStates().getState(keyField).setStatus(DynamicType.Field.FieldStatus.SYNC);
        }
        final T persistentEntry = findMatching(tTrafficDAO);
        // With no stored entry every field is marked new so the whole entity is written; otherwise
        // only the fields the stored entry lacks are.
        Iterator<DynamicType.Field> savedFields = persistentEntry == null ? MiscUtils.arrayIterator(tTrafficDAO.getDescriptor().getAllFields()) :
                persistentEntry.getFieldStates().hollowFields();
        applyNewEntries(tTrafficDAO, savedFields);
        // The passed instance itself is written and returned.
        saveEntity(tTrafficDAO);
        return tTrafficDAO;
    }

    protected void applyNewEntries(T tTrafficDAO, Iterator<DynamicType.Field> savedFields) {
        tTrafficDAO.getFieldStates().setStates(savedFields, DynamicType.Field.FieldStatus.NEW);
    }

    /**
     * Adds entry to be notified about changes
     * @param listener the listener
     * @return <code>true</code> indicates that the collection of listeners changed as a result of the call
     */
    public boolean addListener(DataListener listener) {
        synchronized (listeners) {
            // A listener already present is not added twice; the result is then false.
            return listeners.add(listener);
        }
    }

    /**
     * Removes entry to be notified about changes
     * @param listener the listener
     * @return <code>true</code> indicates that the collection of listeners changed as a result of the call
     */
    public boolean removeListener(DataListener listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    protected void notifyListeners(Entity entity) {
        synchronized (listeners) {
            // Listeners are called while the listeners lock is held.
            for (DataListener listener : listeners) {
                listener.onEntityChanged(entity, this);
            }
        }
    }

    /**
     * Delete an entry
     * @param data the entity to be deleted
     * @return the amount of entities deleted
     */
    public int deleteEntity(@NonNull T data) {
        if (defaultEntity.equals(data)) {
            throw new FormattedException(data + " cannot be deleted as it is the default");
        }
        data.markHollow();
        data.getFieldStates().markDeleted();
        final int deleted = saveEntity(data);
        // Listeners only hear about deletions that removed at least one entity.
        if (deleted > 0) {
            notifyListeners(data);
        }
        return deleted;
    }

    @Override
    public void onScheduleChanged(Version previousVersion, Version currentVersion) {

    }

    @Override
    public void onEntityChanged(Entity entity, AbstractDataManager service) {

    }

    protected void propagateVersionChange(Version previousVersion, Version version) {
        // Every AbstractDataManager handle of the component manager is notified, including this
        // one when it is registered.
        for (ComponentHandle<AbstractDataManager> componentHandle : getManager().getHandles(AbstractDataManager.class)) {
            final AbstractDataManager svc = componentHandle.getComponent();
            svc.onScheduleChanged(previousVersion, version);
        }
    }
}
