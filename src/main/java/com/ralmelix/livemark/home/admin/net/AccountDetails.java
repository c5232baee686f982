/*
 * Stores one account's named entry as a dynamic entity with three string fields: account, name and
 * contents. The setters for account and name trim their input, while contents is stored as given.
 * The contents field is dropped from the list that getSerialFields returns, and the stored
 * contents can be handed to an encrypted H2 database to import.
 */
package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.serial.TypeRegistry;
import com.store.entity.DynamicObject;
import com.store.entity.DynamicType;
import com.store.entity.Entity.Key;
import com.b.store.h2.DataStore;
import com.b.store.h2.EncryptedH2Database;

public class AccountDetails extends DynamicObject<AccountDetails> {

    static {
        // Registers the type as soon as the class is loaded; registerClass is public and can also
        // be called directly.
        registerClass();
    }

    public static final String defaultValue = "default";

    public static final int MAX_LENGTH = 255;

    /*
     * Model:
     */

    public static final DynamicType.Field<String> accountField = new DynamicType.Field<String>("account", String.class, true);

    public static final DynamicType.Field<String> nameField = new DynamicType.Field<String>("name", String.class, true);

    public static final DynamicType.Field<String> contentsField = new DynamicType.Field<String>("contents", String.class, false);

    public static void registerClass() {
        TypeRegistry.register(30, AccountDetails.class);
    }

    /**
     * Adds the model fields in the order account, name, contents.
     */
    public static void getFields(DynamicType.FieldSet fields) {
        fields.add(accountField);
        fields.add(nameField);
        fields.add(contentsField);
    }

    public AccountDetails() {}

    public AccountDetails(Key key) {
        super(key);
    }

    // --------------------------------------------------------------------------

    public void setName(String name) {
        // Trims surrounding whitespace, so "  alice " is stored as "alice"; a null name skips the
        // trim and is stored as null.
        if (name != null) {
            name = name.trim();
        }
        setValue(nameField, name);
    }

    public String getName() {
        return getValue(nameField);
    }

    public void setAccount(String account) {
        // Trims the same way as setName: " acct1" becomes "acct1", and null is stored unchanged.
        if (account != null) {
            account = account.trim();
        }
        setValue(accountField, account);
    }

    // --------------------------------------------------------------------------

    @Override
    protected DynamicType.Field[] getSerialFields() {
        DynamicType.Field[] baseFields = super.getSerialFields();
        DynamicType.Field[] fields = new DynamicType.Field[baseFields.length - 1];
        int i = 0;

        // copies the base fields, leaving out the contents field
        while (i < fields.length) {
            DynamicType.Field field = baseFields[i];
            if (field != contentsField) {
                fields[i++] = field;
            }
        }

        return fields;
    }

    public String getAccount() {
        return getValue(accountField);
    }

    public void setContents(String contents) {
        setValue(contentsField, contents);
    }

    public String getContents() {
        return getValue(contentsField);
    }

    /**
     * Imports this entry's contents (a database script) into the given database. May throw DatabaseException.
     */
    public int lookupIndex(EncryptedH2Database encryptedH2Database) throws DataStore.DatabaseException {
        // Returns whatever importDatabase returns for the raw contents string, and any
        // DatabaseException from the import goes straight to the caller.
        return encryptedH2Database.importDatabase(getContents());
    }
}
