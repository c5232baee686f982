/*
 * Keeps a per-key list of file-type entries, each with a blocked flag, in one nested field. The
 * default list is built each time it is needed, with one unblocked entry for each
 * MimeTypes.extensionGroups key, keyed by the default login key plus the type. setKey passes a new
 * key down to every entry in the list. setEntryBlocked finds the first entry with a matching type,
 * updates it and marks the list dirty. withFileType adds the file type to an entry's key when that
 * entry is built through the three-argument constructor.
 */
package com.ralmelix.livemark.home.admin.net;

import app.annotation.NonNull;
import com.ralmelix.serial.TypeRegistry;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.FieldSet;
import com.store.entity.DynamicType.NestedField;
import com.store.entity.Entity.Key;
import com.store.entity.EntityList;
import com.app.mime.MimeTypes;
import java.io.Serializable;

public class BlockDownSettings extends ToggleableEntity<BlockDownSettings> {

    public static final boolean defaultEnabled = false;

    @SuppressWarnings({"unused", "SameParameterValue"})
    public static void register() {
        TypeRegistry.register(26, BlockDownSettings.class);
    }

    static {
        register();
    }

    public static final Field.ValueSource<BlockDownEntry> entryFactory = () -> new BlockDownEntry(UserRegistry.DEFAULT_LOGIN_KEY);
    /**
     * The factory is built once with the default login key, but its lambda runs on every produce,
     * so each default is a new list with new entries.
     */
    public static final Field.ValueSource<EntityList<BlockDownEntry>> entryListFactory = createEntryListFactory(UserRegistry.DEFAULT_LOGIN_KEY);
    public static final NestedField<EntityList<BlockDownEntry>> blockDownEntriesField = NestedField.of("blockDownEntries", entryListFactory, BlockDownEntry.class, entryFactory, EntityList.class);

    /**
     * The default list has one entry per key of MimeTypes.extensionGroups, in that key set's order. Every
     * entry starts with blocked equal to defaultEnabled (false).
     */
    private static Field.ValueSource<EntityList<BlockDownEntry>> createEntryListFactory(final Key key) {
        return () -> {
            EntityList<BlockDownEntry> entries = new EntityList<>();
            for (String type : MimeTypes.extensionGroups.keySet()) {
                entries.add(new BlockDownEntry(key, type, defaultEnabled));
            }
            return entries;
        };
    }

    public static void getFields(FieldSet fields) {
        fields.add(blockDownEntriesField);
    }

    //////////////// BlacDownEntry collection main function

    // Constructors.
    public BlockDownSettings() {
        super();
    }

    public BlockDownSettings(Key key) {
        super(key);
    }

    /**
     * Order matters: the account-based super constructor sets up the entity, then the use flag and
     * the entry list are written onto it.
     */
    public BlockDownSettings(UserAccount account, boolean enabled, EntityList<BlockDownEntry> entries) {
        super(account);
        setUse(enabled);
        setBlockDownEntries(entries);
    }

    @Override
    public synchronized BlockDownSettings setKey(@NonNull Key key) {
        BlockDownSettings result = super.setKey(key);

        // Propagate the new key to every entry in the list.
        EntityList<BlockDownEntry> blockDownEntires = getBlockDownEntries();
        for(BlockDownEntry entry : blockDownEntires) {
            entry.setKey(key);
        }
        return result;
    }

    public EntityList<BlockDownEntry> getBlockDownEntries() {
        return getValue(blockDownEntriesField);
    }

    public EntityList<BlockDownEntry> setBlockDownEntries(EntityList<BlockDownEntry> blockDownEntries) {
        return setValue(blockDownEntriesField, blockDownEntries);
    }

    /**
     * Clears and refills the list already held by the field instead of calling
     * setBlockDownEntries, so the same list instance stays in place; an empty newEntries leaves it
     * empty.
     */
    public void replaceEntries(EntityList<BlockDownEntry> newEntries) {
        EntityList<BlockDownEntry> entries = getBlockDownEntries();
        entries.clear();
        entries.addAll(newEntries);
    }

    /** Look up an entry with a matching type, and set its blocked state. */
    public void setEntryBlocked(String fileType, Boolean blocked) {
        EntityList<BlockDownEntry> entries = getBlockDownEntries();
        for (int i = 0; i < entries.size(); i++) {
            BlockDownEntry entry = entries.get(i);
            if (entry.getFileType().equals(fileType)) {
                entry.setBlocked(blocked);
                // The same entry object is written back at its own index.
                entries.set(i, entry);
                getFieldStates().markDirty(blockDownEntriesField);
                break;
            }
        }
    }

    //////////////// BlacDownEntry entity

    public static class BlockDownEntry extends ProfileEntity<BlockDownEntry> implements Serializable {

        static {
            register();
        }

        @SuppressWarnings({"unused", "SameParameterValue"})
        public static void register() {
            TypeRegistry.register(33, BlockDownEntry.class);
        }


        public static final Field<String> fileTypeField = new Field<String>("fileType", String.class, true);

        public static final Field<Boolean> blockedField = new Field<Boolean>("blocked", Boolean.class);

        public static void getFields(FieldSet fields) {
            fields.add(fileTypeField);
            fields.add(blockedField);
        }

        // Constructors.
        public BlockDownEntry() {
            super();
        }

        public BlockDownEntry(Key key) {
            super(key);
        }

        public BlockDownEntry(Key profileKey, String type, boolean blocked) {
            // Example: a profile key [a] with type t gives the entry the key [a, t] before its
            // blocked flag is set.
            this(withFileType(profileKey, type));
            setBlocked(blocked);
        }

        private static Key withFileType(Key profileKey, String filetype) {
            // A new Key is built so that adding the type does not change the caller's profileKey.
            Key key = new Key();
            key.addAll(profileKey);
            key.add(filetype);
            return key;
        }

        // Accessors
        public String getFileType() {
            return getValue(fileTypeField);
        }

        public void setBlocked(boolean blocked) {
            setValue(blockedField, blocked);
        }

        public Boolean getBlocked() {
            return getValue(blockedField);
        }

    }
}
