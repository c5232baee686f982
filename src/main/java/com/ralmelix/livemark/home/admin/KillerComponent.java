/*
 * Stores per-user app-blocking settings and drives an ApplicationKiller from them. registerEntity
 * and addLoaders map four entity types onto two tables: the top-level settings go to the
 * KILLER_KEY table, and entries, schedules and slots share the KILLER_ENTRIES_KEY table. create
 * builds the EntryHandler and RuleHandler. start loads the killer services and subscribes to
 * license changes, and stop undoes both in reverse order. Each license change re-checks the status
 * and activates or unloads the killer. Saving a changed entity reloads that user's data into the
 * killer.
 */
package com.ralmelix.livemark.home.admin;

import app.annotation.NonNull;
import com.ralmelix.notification.Notification;
import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.notification.NotificationCenter.Observer;
import com.ralmelix.livemark.home.admin.net.BlockAppsSettings;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.livemark.service.ClientInfo;
import com.b.component.Component2;
import com.b.component.ComponentManager;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;
import com.app.entity.persistence.mapping.ValueConverter;
import com.b.store.h2.DataStore.Table;
import com.garvivel.product.ProductBase;
import com.garvivel.product.edition.EditionService;
import com.garvivel.product.edition.UpdatePreferences;
import com.b.util.Version;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Component providing user dependent app blocker settings.
 */
public class KillerComponent extends UserScopedService<BlockAppsSettings> {
    /**
     * Name of the table that holds the top-level settings row; addLoaders creates or fetches it
     * when mapping BlockAppsSettings.
     */
    public static final String KILLER_KEY = "killer";
    /**
     * Name of the table shared by entries, schedules and slots; registerEntity creates or fetches
     * it and caches it in entriesKey.
     */
    public static final String KILLER_ENTRIES_KEY = "killerEntries";

    /**
     * Set by registerEntity and read by the nested-type branch of addLoaders, so it must be set
     * before those types are mapped.
     */
    private Table entriesKey;
    private EntryHandler entryHandler;
    private RuleHandler ruleHandler;

    /**
     * Assigned in create and also lazily by getKillerManager; stopKiller and saveEntity test it
     * for null instead of calling the getter, so they never create it themselves.
     */
    private ApplicationKiller killerManager;

    /**
     * Registered in start and removed in stop; every notification re-runs syncLicenseState.
     */
    private final Observer licenseObserver = new Observer() {
        @Override
        public void onNotification(Notification notification) {
            syncLicenseState();
        }
    };

    @Override
    protected Class<? extends Entity> entityClass() {
        return BlockAppsSettings.class;
    }

    @Override
    protected void registerEntity() {
        final PersistenceMapper mapper = getEntityStore();

        entriesKey = getSchema().getOrCreateTable(KILLER_ENTRIES_KEY);

        Map registered = new HashMap<>();
        // Each call passes in the map from the previous call, so the types are introspected in the
        // order slot, schedule, entry and then settings; only the last call passes true.
        registered = mapper.introspectEntityInto(BlockAppsSettings.BlockAppEntry.BlockAppSlot.class, this, false, registered);
        registered = mapper.introspectEntityInto(BlockAppsSettings.BlockAppEntry.BlockAppSchedule.class, this, false, registered);
        registered = mapper.introspectEntityInto(BlockAppsSettings.BlockAppEntry.class, this, false, registered);
        final Map leaf = mapper.introspectEntityInto(BlockAppsSettings.class, this, true, registered);

        // A non-empty result from the top-level introspection calls propagateVersionChange with
        // version 1.6.0 and the current product edition.
        if (!leaf.isEmpty()) {
            propagateVersionChange(new Version(1, 6, 0), (findComponent(ProductBase.class)).getEdition());
        }
    }

    @Override
    protected boolean isRegistered() {
        // Reports registered only when all four class mappings exist; any single missing mapping
        // returns false.
        return getEntityStore().getClassMappingByType(BlockAppsSettings.class) != null
            && getEntityStore().getClassMappingByType(BlockAppsSettings.BlockAppEntry.class) != null
            && getEntityStore().getClassMappingByType(BlockAppsSettings.BlockAppEntry.BlockAppSchedule.class) != null
            && getEntityStore().getClassMappingByType(BlockAppsSettings.BlockAppEntry.BlockAppSlot.class) != null;
    }

    @Override
    public void addLoaders(DynamicType type, Set<FieldMapping> loaders) {
        final PersistenceMapper mapper = getEntityStore();
        // The top-level type gets the table loaders plus its use flag and a reference field for
        // the entry keys.
        if (type == DynamicType.forClass(BlockAppsSettings.class)) {
            final Table table = getSchema().getOrCreateTable(KILLER_KEY);
            addTableLoaders(loaders, table);
            Collections.addAll(loaders,
                mapper.mapField(BlockAppsSettings.useField, table),
                mapper.mapReference(BlockAppsSettings.blockAppsKeysField, table));
        }
        else {
            // Every type that is not the top-level one, including types none of the branches below
            // match, gets the entries-table loaders.
            Table table = entriesKey;
            addTableLoaders(loaders, entriesKey);

            if (type == DynamicType.forClass(BlockAppsSettings.BlockAppEntry.class)) {
                // An entry row is keyed by repIndex and holds a path of up to 2000, a display name
                // of up to 256 and an icon of up to 512.
                Collections.addAll(loaders,
                    mapper.mapRestrictedField(
                        BlockAppsSettings.BlockAppEntry.repIndexField, table, true),
                    mapper.mapFieldWithLimitAndFlag(
                        BlockAppsSettings.BlockAppEntry.pathField, table, 2000, false),
                    mapper.mapFieldWithLimitAndFlag(
                        BlockAppsSettings.BlockAppEntry.displayNameField, table, 256, false),
                    mapper.mapFieldWithLimitAndFlag(BlockAppsSettings.BlockAppEntry.iconField, table, 512, false),
                    mapper.createFieldMapping(BlockAppsSettings.BlockAppEntry.timesField, table));
            }
            else if (type == DynamicType.forClass(BlockAppsSettings.BlockAppEntry.BlockAppSchedule.class)) {
                // Schedules share the repIndex and path columns with entries, and their use flag
                // is stored under the name "useSlots". The day-list upper bound grows with the
                // week length: if getDaysInWeek returns 7, it is 7*17*2 = 238.
                Collections.addAll(
                    loaders,
                    mapper.mapRestrictedField(BlockAppsSettings.BlockAppEntry.repIndexField, table, true),
                    mapper.mapFieldWithLimitAndFlag(BlockAppsSettings.BlockAppEntry.pathField, table, 2000, false),
                    mapper.mapFieldByName(BlockAppsSettings.BlockAppEntry.BlockAppSchedule.useField, table,
                        16, -1, false, ValueConverter.IDENTITY, "useSlots"),
                    mapper.mapFieldRange(BlockAppsSettings.BlockAppEntry.BlockAppSchedule.scheduleDayListField, table,
                        1, ScheduleSettings.getDaysInWeek() * 17 * 2,
                        false, new TimeRestrictionManager.TimeRestrictionConverter()),
                    mapper.createFieldMapping(BlockAppsSettings.BlockAppEntry.BlockAppSchedule.scheduleSlotField, table));
            }
            else if (type == DynamicType.forClass(BlockAppsSettings.BlockAppEntry.BlockAppSlot.class)) {
                // Slots reuse the same key columns, store their use flag as "useQuota" and limit
                // elapsed time and date to 20 each. With a 7-day week, the connect-time list is
                // capped at 7*10 = 70.
                Collections.addAll(
                    loaders,
                    mapper.mapRestrictedField(BlockAppsSettings.BlockAppEntry.repIndexField, table, true),
                    mapper.mapFieldWithLimitAndFlag(BlockAppsSettings.BlockAppEntry.pathField, table, 2000, false),
                    mapper.mapFieldByName(BlockAppsSettings.BlockAppEntry.BlockAppSlot.useField, table,
                        16, -1, false, ValueConverter.IDENTITY, "useQuota"),
                    mapper.mapFieldWithLimit(BlockAppsSettings.BlockAppEntry.BlockAppSlot.ELAPSED_TIME, table, 20),
                    mapper.mapFieldWithLimit(BlockAppsSettings.BlockAppEntry.BlockAppSlot.DATE, table, 20),
                    mapper.mapFieldRange(BlockAppsSettings.BlockAppEntry.BlockAppSlot.CONNECT_TIME_LIST, table,
                        1, ScheduleSettings.getDaysInWeek() * 10,
                        false, new QuotaTracker.IntListCodec()));
            }
        }
    }

    @Override
    public void create(@NonNull ComponentManager preferences) {
        // Runs the base setup first; both handlers are then created with the same manager.
        super.create(preferences);

        entryHandler = new EntryHandler();
        entryHandler.create(preferences);

        // EntryHandler.getStore returns this field, so it stays null until this line runs.
        ruleHandler = new RuleHandler();
        ruleHandler.create(preferences);

        killerManager = getKillerManager();
    }

    @Override
    public void start() {
        super.start();
        // Loads the services before the license check, so an invalid license found by
        // syncLicenseState unloads them straight away.
        startKiller();

        final UpdatePreferences prefs = getManager().getComponent(UpdatePreferences.class);
        // Listens for the license-change notification scoped to the UpdatePreferences session.
        NotificationCenter.getInstance().addObserver(licenseObserver, "CPGarvivelLicenseDidChange", prefs.getSession());
        // Applies the current license state now rather than waiting for the first notification.
        syncLicenseState();
    }

    @Override
    public boolean stop() {
        // Unsubscribes first, so the unload below is the last state change made by this component.
        NotificationCenter.getInstance().removeObserver(licenseObserver);
        stopKiller();

        return super.stop();
    }
    
    public EntryHandler getEntryHandler() {
        return entryHandler;
    }
    
    public RuleHandler getRuleHandler() {
        return ruleHandler;
    }

    /**
     * Overrides stopOnDependencyStop with an empty body, so it does nothing when a dependency
     * stops.
     */
    public static class RuleHandler extends QuotaTracker {

        @Override
        protected void stopOnDependencyStop(@NonNull Component2 dep) {
            // Keeps running when a dependency stops.
        }
    }

    /**
     * Inner rather than static because getStore reads the outer ruleHandler.
     */
    public class EntryHandler extends TimeRestrictionManager {

        @Override
        protected void stopOnDependencyStop(@NonNull Component2 dep) {
            // Keeps running when a dependency stops.
        }

        @Override
        protected QuotaTracker getStore() {
            return ruleHandler;
        }
    }

    @Override
    protected boolean includeDefault() {
        return false; // No defaults.
    }

    protected void startKiller() {
        // Goes through the getter so the manager exists even if create has not assigned it.
        getKillerManager().loadServices();
    }

    protected void stopKiller() {
        // Skips the unload when no manager was ever created.
        if (killerManager != null) {
            killerManager.unloadServices();
        }
    }

    private void syncLicenseState() {
        final EditionService edition = getManager().getComponent(EditionService.class);
        // With an OK license, the killer is only toggled to match edition.isRunning(). Any other
        // status unloads its services instead.
        if (edition.getSession().getStatus() == ClientInfo.LicenseStatus.OK) {
            getKillerManager().setActive(edition.isRunning());
        }
        else {
            stopKiller();
        }
    }

    @Override
    public BlockAppsSettings createNew() {
        // Create default empty entry.
        final BlockAppsSettings entry = new BlockAppsSettings(UserRegistry.DEFAULT_LOGIN_KEY);
        // Keyed by UserRegistry.DEFAULT_LOGIN_KEY, not by a specific user.
        return entry;
    }

    public ApplicationKiller getKillerManager() {
        if (killerManager == null) {
            killerManager = new ApplicationKiller(getManager());
        }
        return killerManager;
    }

    @Override
    public int saveEntity(BlockAppsSettings entry) {
        final int r = super.saveEntity(entry);
        // Reloads only when the base save returned a positive count and a manager already exists.
        // The account is looked up, or created, from the entry's key.
        if (r > 0 && killerManager != null) {
            final UserAccount user = userManager.getOrCreate(entry.getKey());
            killerManager.reloadUserData(user);
        }
        return r;
    }
}
