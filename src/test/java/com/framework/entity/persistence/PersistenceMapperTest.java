/*
 * Saves, loads, changes and deletes a Holder entity and its list of Item entities through
 * PersistenceMapper, on an encrypted H2 file kept in a temporary folder. open wires a component
 * manager with the store, the mapper and a HolderManager, whose addLoaders maps Holder fields to
 * the "holder" table and Item fields to "holderItems". Every save and load is restricted to rows
 * whose login matches the entity's first key value. Only dirty field states are written, so each
 * test marks NEW or dirty states before saving. The second test reopens the same file with one
 * more mapped field.
 */
package com.framework.entity.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.entity.persistence.mapping.FieldMapping;
import com.b.component.ComponentManager;
import com.b.store.h2.DataStore;
import com.b.store.h2.EncryptedH2Database;
import com.b.store.h2.H2Database;
import com.ralmelix.livemark.home.admin.AbstractDataManager;
import com.store.entity.DynamicType;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.FieldSet;
import com.store.entity.DynamicType.NestedField;
import com.store.entity.Entity;
import com.store.entity.EntityList;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Entities with a list field saved, loaded, changed and deleted through PersistenceMapper on an
 * encrypted H2 file store, the way the data services use it.
 */
public class PersistenceMapperTest {

    /**
     * The store file goes inside this folder through the file property, so each test starts with
     * an empty database.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ComponentManager manager;
    private PersistenceMapper mapper;
    private EncryptedH2Database store;

    /**
     * Item's key is its login and name, the two fields built with the extra true argument; rank is
     * a plain value.
     */
    public static class Item extends Entity<Item> {
        public static final Field<String> LOGIN = new Field<String>("login", String.class, true);
        public static final Field<String> NAME = new Field<String>("name", String.class, true);
        public static final Field<Integer> RANK = new Field<Integer>("rank", Integer.class);

        public static void getFields(FieldSet fields) {
            fields.add(LOGIN);
            fields.add(NAME);
            fields.add(RANK);
        }

        public Item() {
        }

        Item(String login, String name, int rank) {
            super(new Key(login, name));
            setValue(RANK, rank);
        }
    }

    public static class Holder extends Entity<Holder> {
        public static final Field<String> LOGIN = new Field<String>("login", String.class, true);
        public static final Field<Boolean> ACTIVE = new Field<Boolean>("active", Boolean.class);
        public static final Field<String> NOTE = new Field<String>("note", String.class);
        /**
         * The suppliers give an empty list for the field and an Item with empty key values.
         */
        public static final NestedField<EntityList<Item>> ITEMS = NestedField.of("items",
                () -> new EntityList<Item>(), Item.class, () -> new Item("", "", 0), EntityList.class);

        public static void getFields(FieldSet fields) {
            fields.add(LOGIN);
            fields.add(ACTIVE);
            fields.add(NOTE);
            fields.add(ITEMS);
        }

        public Holder() {
        }

        Holder(String login) {
            super(new Key(login));
        }

        EntityList<Item> items() {
            return getValue(ITEMS);
        }
    }

    /** Maps Holder and its items like the user-scoped services map their settings. */
    public static class HolderManager extends AbstractDataManager<Holder> {
        /**
         * When true, the NOTE field is also mapped, which adds a column the first open did not
         * have.
         */
        private final boolean withNote;

        HolderManager(boolean withNote) {
            this.withNote = withNote;
        }

        @Override
        protected void registerEntity() {
            getEntityStore().introspectEntity(Item.class, this);
            getEntityStore().introspectEntity(Holder.class, this);
        }

        @Override
        protected Class<? extends Entity> entityClass() {
            return Holder.class;
        }

        @Override
        public Holder createNew() {
            return new Holder("default");
        }

        @Override
        public void addLoaders(DynamicType type, Set<FieldMapping> mappings) {
            PersistenceMapper m = getEntityStore();
            if (type == DynamicType.forClass(Item.class)) {
                DataStore.Table t = getSchema().getOrCreateTable("holderItems");
                Collections.addAll(mappings, m.mapFieldWithLimitAndFlag(Item.LOGIN, t, 64, true),
                        m.mapFieldWithLimitAndFlag(Item.NAME, t, 64, true), m.mapField(Item.RANK, t));
            } else {
                DataStore.Table t = getSchema().getOrCreateTable("holder");
                Collections.addAll(mappings, m.mapFieldWithLimitAndFlag(Holder.LOGIN, t, 64, true),
                        m.mapField(Holder.ACTIVE, t), m.mapReference(Holder.ITEMS, t));
                if (withNote) {
                    // no limit: a VARCHAR of the default size
                    mappings.add(m.mapField(Holder.NOTE, t));
                }
            }
        }

        @Override
        protected DataStore getSchema() {
            // The store component is instantiated in open before this manager is added, so the
            // requirement is met once the manager starts.
            return requireComponent(EncryptedH2Database.class);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The store file is named after this path; the first test checks that "settings.h2.db"
        // exists in the folder.
        System.setProperty(H2Database.FILE_PROPERTY, new File(folder.getRoot(), "settings").getAbsolutePath());
        open(false);
    }

    @After
    public void tearDown() {
        manager.stopAll();
        System.clearProperty(H2Database.FILE_PROPERTY);
    }

    /**
     * Runs in setUp, and again in the second test after stopAll, so a new manager reopens the same
     * file. The store and mapper are instantiated before the HolderManager that needs them, and
     * startAll comes last.
     */
    private void open(boolean withNote) {
        manager = new ComponentManager();
        manager.setAttribute("account", "family@example.org");
        store = manager.instantiateComponent(EncryptedH2Database.class).getComponent();
        mapper = manager.instantiateComponent(PersistenceMapper.class).getComponent();
        manager.addComponent(new HolderManager(withNote));
        manager.startAll();
    }

    /**
     * Narrows the store's value source to rows whose LOGIN equals the entity's first key value,
     * e.g. "kid".
     */
    private DataStore.ValueSource keyFilter(Holder h) {
        return mapper.restrictByField(store.getValueSource(), Holder.LOGIN, h.getKey().get(0), h.getDescriptor());
    }

    private int save(Holder h) {
        // Only dirty entries are passed, so fields left clean are not written; the result is
        // compared with the expected number of rows written.
        return mapper.saveEntities(h, h.getFieldStates().dirtyEntries(), keyFilter(h));
    }

    /**
     * The query entity is filled in place with every field of its descriptor; an empty result
     * means no row, and null is returned.
     */
    private Holder load(String login) {
        Holder query = new Holder(login);
        return mapper.loadEntities(query, com.ralmelix.util.MiscUtils.arrayIterator(query.getDescriptor().getAllFields()),
                keyFilter(query), query.getDescriptor()).isEmpty() ? null : query;
    }

    /**
     * Reads the first column of the first row; closing the statement in finally also closes its
     * result set.
     */
    private int count(String sql) throws Exception {
        Statement s = store.getConnection().createStatement();
        try {
            ResultSet rs = s.executeQuery(sql);
            rs.next();
            return rs.getInt(1);
        } finally {
            s.close();
        }
    }

    /**
     * Joins name and rank per item, e.g. items a/1 and b/2 give "a1b2".
     */
    private static String names(Holder h) {
        StringBuilder sb = new StringBuilder();
        for (Item item : h.items()) {
            sb.append(item.getValue(Item.NAME)).append(item.getValue(Item.RANK));
        }
        return sb.toString();
    }

    @Test
    public void entityWithListIsSavedLoadedChangedAndDeleted() throws Exception {
        assertTrue(new File(folder.getRoot(), "settings.h2.db").exists());

        Holder h = new Holder("kid");
        h.setValue(Holder.ACTIVE, true);
        h.items().add(new Item("kid", "a", 1));
        // Marking every field NEW makes the whole entity dirty, and the save of one holder with
        // one item gives 2.
        h.getFieldStates().setAllStates(DynamicType.Field.FieldStatus.NEW);
        assertEquals(2, save(h));

        Holder loaded = load("kid");
        assertEquals(Boolean.TRUE, loaded.getValue(Holder.ACTIVE));
        assertEquals("a1", names(loaded));

        loaded.setValue(Holder.ACTIVE, false);
        loaded.items().add(new Item("kid", "b", 2));
        // The list field is marked dirty after the add, so the save includes the items.
        loaded.getFieldStates().markDirty(Holder.ITEMS);
        save(loaded);
        // A save leaves no pending changes on the entity.
        assertFalse(loaded.hasChanges());
        loaded = load("kid");
        assertEquals(Boolean.FALSE, loaded.getValue(Holder.ACTIVE));
        assertEquals("a1b2", names(loaded));

        // Removing index 0 of "a1b2" leaves "b2".
        loaded.items().remove(0);
        loaded.getFieldStates().markDirty(Holder.ITEMS);
        save(loaded);
        assertEquals("b2", names(load("kid")));

        // Deleting the holder must also remove its rows in the item table, which the count of zero
        // checks.
        loaded.markHollow();
        loaded.getFieldStates().markDeleted();
        save(loaded);
        assertEquals(null, load("kid"));
        assertEquals(0, count("SELECT COUNT(*) FROM HOLDERITEMS"));
    }

    @Test
    public void columnOfNewFieldIsAddedOnReopening() throws Exception {
        Holder h = new Holder("kid");
        h.getFieldStates().setAllStates(DynamicType.Field.FieldStatus.NEW);
        // One row is written without NOTE; the reopen below must then add the column to the
        // existing table.
        save(h);
        manager.stopAll();

        open(true);
        // H2 stores unquoted names in upper case, hence HOLDER and NOTE.
        assertEquals(1, count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='HOLDER' AND COLUMN_NAME='NOTE'"));
        Holder loaded = load("kid");
        // the new column is NULL in the old row: "NOTE IS NULL" binds no value
        DataStore.Table table = store.findTable("HOLDER");
        DataStore.Table.ColumnMap set = new DataStore.Table.ColumnMap();
        set.put(table.findColumn("ACTIVE"), true);
        // A restriction with a null value matches the old row, whose new NOTE column is NULL, so
        // one row is updated.
        assertEquals(1, table.update(set, PersistenceMapper.addRestriction(keyFilter(loaded), table.findColumn("NOTE"), null)));
        // A note of over 300 characters, far more than the 64 limit of the key columns, has to fit
        // the default column.
        String note = "a note longer than any limit the other columns have, " + new String(new char[300]).replace('\0', 'x');
        loaded.setValue(Holder.NOTE, note);
        // Only NOTE is dirty here, and the save gives 1.
        assertEquals(1, save(loaded));
        loaded = load("kid");
        assertEquals(note, loaded.getValue(Holder.NOTE));
        // TRUE comes from the direct table update above, so the load reads the stored row and not
        // a cached value.
        assertEquals(Boolean.TRUE, loaded.getValue(Holder.ACTIVE));
    }
}
