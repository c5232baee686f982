package com.ralmelix.livemark.home.admin;

import com.ralmelix.livemark.home.admin.net.AccountDetails;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;
import com.garvivel.product.edition.EditionService;
import com.b.store.h2.ArchiveSettings;
import com.b.store.h2.DataStore;
import com.b.store.h2.EncryptedH2Database;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Named configurations of the account: each keeps the users' settings (the script of the
 * encrypted settings database) under a name, to be loaded again later.
 */
public class ConfigurationManager {

    public final Store cache;

    public ConfigurationManager(ComponentManager manager) {
        this.cache = manager.getOrInstantiate(Store.class).start().getComponent();
    }

    /**
     * @return every stored configuration by key
     */
    public Map<Entity.Key, AccountDetails> getEntries() {
        return cache.getAllEntries();
    }

    /**
     * Loads the named configuration into the settings database
     * @return the configuration, or null if there is none under that name
     */
    public AccountDetails getEntry(AccountDetails details) throws DataStore.DatabaseException {
        final AccountDetails stored = cache.findMatching(details);
        if (stored != null) {
            stored.lookupIndex(cache.settings());
            // the cached settings of the users are out of date now
            for (ComponentHandle<CachingDataManager> handle : cache.getManager().getHandles(CachingDataManager.class)) {
                if (handle.getComponent() != cache) {
                    handle.getComponent().getCache().clear();
                }
            }
        }
        return stored;
    }

    /**
     * Saves the current settings under the name of the configuration
     * @return the number of entries written
     */
    public int countEntries(AccountDetails details) throws DataStore.DatabaseException {
        details.setContents(cache.settings().getScript());
        return cache.saveEntity(details);
    }

    /**
     * Deletes the configuration
     * @return the configurations left
     */
    public Map<Entity.Key, AccountDetails> findEntries(AccountDetails details) {
        cache.deleteEntity(cache.getOrCreate(details.getKey()));
        return getEntries();
    }

    /**
     * Store of the configurations, table "configurations" of the archive settings
     */
    public static class Store extends CachingDataManager<AccountDetails> {

        public static final String CONFIGURATIONS_NAME = "configurations";

        private DataStore store;

        @Override
        protected DataStore getSchema() {
            if (store == null) {
                store = requireComponent(ArchiveSettings.class);
            }
            return store;
        }

        EncryptedH2Database settings() {
            return requireComponent(EncryptedH2Database.class);
        }

        @Override
        protected Class<? extends Entity> entityClass() {
            return AccountDetails.class;
        }

        @Override
        public void addLoaders(DynamicType dynamicType, Set<FieldMapping> mappings) {
            final PersistenceMapper mapper = getEntityStore();
            final DataStore.Table table = getSchema().getOrCreateTable(CONFIGURATIONS_NAME);
            Collections.addAll(mappings,
                    mapper.mapFieldWithLimit(AccountDetails.accountField, table, AccountDetails.MAX_LENGTH),
                    mapper.mapFieldWithLimit(AccountDetails.nameField, table, AccountDetails.MAX_LENGTH),
                    mapper.mapField(AccountDetails.contentsField, table)
            );
        }

        @Override
        public AccountDetails createNew() {
            return new AccountDetails(new Entity.Key(requireComponent(EditionService.class).loadAccount(), AccountDetails.defaultValue));
        }

        @Override
        protected Entity.Key defaultKey() {
            return defaultEntity != null ? defaultEntity.getKey() : createNew().getKey();
        }

        @Override
        protected synchronized Set<Entity.Key> getKeys() {
            findAllEntities();
            return cache.keySet();
        }
    }
}
