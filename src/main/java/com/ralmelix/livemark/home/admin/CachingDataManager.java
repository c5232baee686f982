package com.ralmelix.livemark.home.admin;

import com.ralmelix.util.MiscUtils;
import com.framework.entity.persistence.PersistenceMapper;
import com.b.store.h2.DataStore;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import app.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data manager caching its entities in memory
 */
public abstract class CachingDataManager<T extends Entity> extends AbstractDataManager<T> {

    // entries cached in memory for quick access
    protected final Map<Entity.Key, T> cache = new HashMap<>();

    /**
     * @return current filters cached in memory for quick access
     */
    public synchronized Map<Entity.Key, T> getCache() {
        // Returns the live map, not a copy.
        return cache;
    }

    @Override
    public synchronized void start() {
        // super.start registers the entity mapping, which initDefault needs to load or write the
        // default.
        super.start();
        initDefault();
    }

    protected void initDefault() {
        // The default is created fresh, then loaded from or written to the store through
        // getDefault.
        defaultEntity = createNew();
        getDefault();
    }

    protected T getDefault() {
        return ensureEntity(defaultEntity);
    }

    public synchronized void putAll(Map<Entity.Key, T> entries) {
        // Checked only with assertions enabled; otherwise an empty map simply does nothing.
        assert !entries.isEmpty() : "Users data must not be empty";
        for (T filterEntry : entries.values()) {
            put(filterEntry.getKey(), filterEntry);
        }
    }

    /**
     * Store the entry copying all its values into the entry held for the key
     * @param key the key of the entry
     * @param filterEntry the entry whose values are copied
     */
    public synchronized void put(@NonNull Entity.Key key, T filterEntry) {
        // Values are copied into the held entry, so references others already hold see the new
        // values.
        final T entry = getOrCreate(key);
        entry.copyFrom(filterEntry);
    }

    public T getForKey(@NonNull Entity.Key key) {
        return ensureEntity(this.entityForKey(key));
    }

    protected T entityForKey(Entity.Key key) {
        final Entity.Key defaultKey = defaultKey();
        // use default entry, if no data yet
        T entityForKey = (T) (key == defaultKey ? createNew() : getOrCreate(defaultKey)).withKey(key);
        return entityForKey;
    }

    protected abstract Entity.Key defaultKey();

    /**
     * Retrieves or creates a new filter entry for the passed user
     * @param user the user for which we need data
     * @return the existing or a new filter entry)
     */
    @Deprecated // instead use the other method
    public @NonNull
    synchronized T getOrCreateFor(Entity user) {
        final Entity.Key key = user.getKey();
        return getOrCreate(key);
    }

    /**
     * Retrieves or creates a new filter entry for the passed user
     * @param key the key for which we need data
     * @return the existing or a new filter entry)
     */
    public @NonNull
    synchronized T getOrCreate(@NonNull Entity.Key key) {
        T filterEntry = cache.get(key);
        if (filterEntry == null) {
            // On a cache miss the entry goes through getForKey and ensureEntity, whose load and
            // write put it into the cache.
            filterEntry = getForKey(key);
        }
        assert filterEntry.getKey().equals(key) : "Data should have either be found in the cache with the proper key or created with such a key";
        return filterEntry;
    }

    public synchronized Map<Entity.Key, T> getOrCreateAll(Set<Entity.Key> ids) {
        for (Entity.Key id : ids) {
            getOrCreate(id);
        }
        // Returns the whole cache, which may hold more keys than the ones asked for.
        return getCache();
    }

    /**
     * Saves all cached entries
     * @return the sum of the results of saving each entry
     */
    public synchronized int sumCounts() {

        int result = 0;
        // Iterates a copy because saveEntity puts entries into and removes them from the cache
        // while looping.
        for (T entry : new HashMap<>(cache).values()) {
            result += saveEntity(entry);
        }

        return result;
    }

    @Override
    protected DataStore.ValueSource getFilter(T data) {
        return keyFilter(data);
    }

    /**
     * Retrieves an entry from cache when there is one; otherwise, retrieve from database
     * @param entity the entry
     */
    @Override
    protected synchronized T ensureEntity(T entity) {
        final Entity cachedEntry = cache.get(entity.getKey());
        if (cachedEntry == null) {
            // Not cached: load or write through the base class.
            return super.ensureEntity(entity);
        } else {
            // A cached instance takes precedence: the given values are copied into it and written,
            // and the cached instance, not the argument, is returned.
            cachedEntry.copyFrom(entity);
            // update existing values
            saveEntity((T) cachedEntry);
        }
        return (T) cachedEntry;
    }

    @Override
    public synchronized Collection<T> findAll(T query, DataStore.ValueSource filter) {
        final DynamicType type;
        final Iterator<DynamicType.Field> iterator;
        if (query == null) {
            // A null query means all entities with every field of the entity class, which only the
            // match-all filter fits.
            assert getSchema().getValueSource().equals(filter) : "There should be no filter if you want all the objects";
            type = DynamicType.forClass(entityClass());
            iterator = fieldIterator(type);
        } else {
            type = query.getDescriptor();
            // Only the fields the query holds no value for are loaded.
            iterator = query.getFieldStates().hollowFields();
        }
        final Collection<T> result;
        // With no fields to load, an empty list is returned without touching the store.
        if (iterator.hasNext()) {
            result = getEntityStore().loadEntities(query, iterator, filter, type);
            if (!result.isEmpty()) {
                for (T entity : result) {
                    // Every loaded entity replaces the cached entry for its key.
                    cacheEntry(entity);
                }
            }
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    protected Iterator<DynamicType.Field> fieldIterator(DynamicType type) {
        return MiscUtils.arrayIterator(type.getAllFields());
    }

    protected Collection<T> findAllEntities() {
        return findAll(null, getSchema().getValueSource());
    }

    protected T cacheEntry(T entry) {
        final T cachedEntry;
        synchronized (this) {
            // Returns the entry previously cached for the key, or null.
            cachedEntry = cache.put(entry.getKey(), entry);
        }
        return cachedEntry;
    }

    @Override
    protected DataStore.ValueSource getDeleteFilter(T data) {
        return keyFilterFor(data.getKey(), data.getDescriptor());
    }

    @Override
    public synchronized int saveEntity(T entity) {
        final Iterator<Map.Entry<DynamicType.Field, DynamicType.Field.FieldState>> fieldStates = fieldStateEntries(entity);
        // Only dirty fields are written; with none, nothing is written and 0 is returned.
        if (fieldStates.hasNext()) {
            final int result;
            final DataStore.ValueSource filter = getDeleteFilter(entity);
            try {
                result = getEntityStore().saveEntities(entity, fieldStates, filter);
                // A deleted first key field means the row is gone, so the entity leaves the cache;
                // otherwise the saved instance becomes the cached one.
                if (entity.getFieldStates().getState(entity.getDescriptor().getSyncedFields()[0]).getStatus()  == DynamicType.Field.FieldStatus.DELETED) {
                    // remove entity from cache
                    removeFromCache(entity);
                } else {
                    // keep the saved entity in the cache
                    cacheEntry(entity);
                }
            } catch (PersistenceMapper.MappingException ex) { // reload the persistent state into memory after a failed write
                log.error("Error while writing", ex);
                try {
                    // Marking hollow and reloading brings the in-memory entity back to the stored
                    // state; a failure here is only logged so the original exception is still
                    // thrown.
                    entity.markHollow();
                    findAll(entity, filter);
                } catch (Exception e) {
                    log.error("Error while restoring persistent state after error " + ex, e);
                }
                throw ex;
            }
            return result;
        }
        return 0;
    }

    protected Iterator<Map.Entry<DynamicType.Field, DynamicType.Field.FieldState>> fieldStateEntries(T entity) {
        return entity.getFieldStates().dirtyEntries();
    }

    public T removeFromCache(T entity) {
        final T cachedEntry;
        synchronized (this) {
            cachedEntry = cache.remove(entity.getKey());
        }
        return cachedEntry;
    }

    protected DataStore.ValueSource keyFilter(@NonNull T filterEntry) {
        DataStore.ValueSource filter = getSchema().getValueSource();
        // Key values must come in the same order as the descriptor's key fields; extra values are
        // ignored.
        final Iterator<Object> iterator = filterEntry.getKey().iterator();
        final DynamicType type = filterEntry.getDescriptor();
        final DynamicType.Field[] keyFields = type.getSyncedFields();
        for (DynamicType.Field field : keyFields) {
            assert iterator.hasNext() : "There is less values in " + filterEntry + " that key fields " + Arrays.toString(keyFields);
            final Object keyValue = iterator.next();
            filter = getEntityStore().restrictByField(filter, field, keyValue, type);
        }
        return filter;
    }

    public Map<Entity.Key, T> getAllEntries() {
        return getOrCreateAll(getKeys());
    }

    @Override
    public boolean stop() {
        final boolean stopped = super.stop();
        if (stopped) {
            // The cache is only cleared when stop reports true.
            synchronized (this) {
                cache.clear();
            }
        }
        return stopped;
    }

    protected abstract Set<Entity.Key> getKeys();

    private DataStore.ValueSource keyFilterFor(@NonNull List<Object> keyValues, DynamicType type) {
        DataStore.ValueSource filter = getSchema().getValueSource();
        final Iterator<Object> iterator = keyValues.iterator();
        final DynamicType.Field[] keyFields = type.getSyncedFields();
        for (DynamicType.Field field : keyFields) {
            assert iterator.hasNext() : "There is less values in " + keyValues + " that key fields " + Arrays.toString(keyFields);
            final Object keyValue = iterator.next();
            filter = getEntityStore().restrictByField(filter, field, keyValue, type);
        }
        return filter;
    }
}
