/*
 * Stores each user's URL lists as two entity types: UrlFilterList rows in the customList table and
 * their UrlRule rows in customListEntries. registerEntity introspects both classes with this
 * manager, and addLoaders supplies the column mappings for the type it is given. isRegistered
 * holds only when both mappings exist. New lists are keyed by the default login.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;
import com.b.store.h2.DataStore;

import java.util.Collections;
import java.util.Set;

/**
 * Manager of the custom lists of the users: the URLs each user is always allowed or never allowed
 * to visit
 */
public class CustomListsManager extends UserScopedService<UrlFilterList> {

    /** Table for the main entry */
    public static final String customListKey = "customList";

    /** Table for the rules of the lists */
    public static final String customListEntriesKey = "customListEntries";

    @Override
    protected Class<? extends Entity> entityClass() {
        return UrlFilterList.class;
    }

    @Override
    protected void registerEntity() {
        final PersistenceMapper mapper = getEntityStore();
        mapper.introspectEntity(UrlFilterList.UrlRule.class, this);
        mapper.introspectEntity(UrlFilterList.class, this);
    }

    @Override
    protected boolean isRegistered() {
        // Returns false while either class is unmapped, for example when only the rule class has
        // been introspected.
        return getEntityStore().getClassMappingByType(UrlFilterList.class) != null
                && getEntityStore().getClassMappingByType(UrlFilterList.UrlRule.class) != null;
    }

    @Override
    public void addLoaders(DynamicType dynamicType, Set<FieldMapping> mappings) {
        final PersistenceMapper mapper = getEntityStore();
        // This is an identity check: only the UrlRule type gets the entries table, and every other
        // type, the list included, falls to the list table.
        if (dynamicType == DynamicType.forClass(UrlFilterList.UrlRule.class)) {
            final DataStore.Table entriesTable = getSchema().getOrCreateTable(customListEntriesKey);
            super.addTableLoaders(mappings, entriesTable);
            // Each rule row holds its URI, capped at 2000 characters, and its allowed flag.
            Collections.addAll(mappings,
                    mapper.mapFieldWithLimitAndFlag(UrlFilterList.UrlRule.uriProperty, entriesTable, 2000, true),
                    mapper.mapField(UrlFilterList.UrlRule.allowedProperty, entriesTable)
            );
        } else {
            final DataStore.Table listTable = getSchema().getOrCreateTable(customListKey);
            super.addTableLoaders(mappings, listTable);
            // The list row holds its use flag and its entries as a reference.
            Collections.addAll(mappings,
                    mapper.mapField(UrlFilterList.useField, listTable),
                    mapper.mapReference(UrlFilterList.entriesProperty, listTable)
            );
        }
    }

    @Override
    public UrlFilterList createNew() {
        return new UrlFilterList(UserRegistry.DEFAULT_LOGIN_KEY);
    }
}
