/*
 * Maps per-user download block settings onto two tables: downloadBlock holds the use flag and a
 * reference to the entries, and downloadBlockEntries holds each file type with its blocked flag.
 * Both entity classes are introspected with this manager as loader source. addLoaders then builds
 * the mappings for whichever of the two types it is handed.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;
import com.b.store.h2.DataStore;

import java.util.Collections;
import java.util.Set;

/**
 * Manager of the download block settings of the users
 */
public class DownloadBlockerManager extends UserScopedService<BlockDownSettings> {

    public static final String PROFILES_LOADED_EVENT = "DownloadBlockerManagerDidLoadProfiles";

    /** Table for the main entry*/
    public static final String downloadBlockKey = "downloadBlock";

    /** Table for the blocked file types */
    public static final String downloadBlockEntriesKey = "downloadBlockEntries";

    @Override
    protected Class<? extends Entity> entityClass() {
        return BlockDownSettings.class;
    }

    @Override
    protected void registerEntity() {
        final PersistenceMapper mapper = getEntityStore();
        // The entry class is introspected before the settings class that references it.
        mapper.introspectEntity(BlockDownSettings.BlockDownEntry.class, this);
        mapper.introspectEntity(BlockDownSettings.class, this);
    }

    @Override
    protected boolean isRegistered() {
        // Both mappings must exist, and stop returns this result, so it is false while either type
        // lacks a mapping.
        return getEntityStore().getClassMappingByType(BlockDownSettings.class) != null
                && getEntityStore().getClassMappingByType(BlockDownSettings.BlockDownEntry.class) != null;
    }

    @Override
    public void addLoaders(DynamicType dynamicType, Set<FieldMapping> mappings) {
        final PersistenceMapper mapper = getEntityStore();
        // A BlockDownEntry descriptor, matched by identity, is mapped to the entries table; any
        // other type goes to the settings branch.
        if (dynamicType == DynamicType.forClass(BlockDownSettings.BlockDownEntry.class)) {
            final DataStore.Table blockDownTable = getSchema().getOrCreateTable(downloadBlockEntriesKey);
            super.addTableLoaders(mappings, blockDownTable);
            // The file type column is limited to 255 and mapped with the extra flag set to true.
            Collections.addAll(mappings,
                    mapper.mapFieldWithLimitAndFlag(BlockDownSettings.BlockDownEntry.fileTypeField, blockDownTable, 255, true),
                    mapper.mapField(BlockDownSettings.BlockDownEntry.blockedField, blockDownTable)
            );
        } else {
            // Without assertions enabled, an unexpected type is mapped as settings.
            assert dynamicType == DynamicType.forClass(BlockDownSettings.class) : "Unexpected type: " + dynamicType;
            final DataStore.Table downloadBlockTable = getSchema().getOrCreateTable(downloadBlockKey);
            super.addTableLoaders(mappings, downloadBlockTable);
            Collections.addAll(mappings,
                    mapper.mapField(BlockDownSettings.useField, downloadBlockTable),
                    // entries will be stored in a separate table downloadBlockEntriesKey
                    mapper.mapReference(BlockDownSettings.blockDownEntriesField, downloadBlockTable)
            );
        }
    }

    @Override
    public BlockDownSettings createNew() {
        return new BlockDownSettings(UserRegistry.DEFAULT_LOGIN_KEY);
    }
}
