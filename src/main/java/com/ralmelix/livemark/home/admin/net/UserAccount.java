/*
 * Models a user account as a dynamic entity with login, domain, display name, locale, time zone
 * and a local flag, plus a raw byte array held outside the field model. Locale and time zone are
 * stored as strings and parsed again on each read. Marshalling writes the dynamic fields first and
 * the raw bytes after them, and reading must follow the same order. Accounts sort by login.
 */
package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.serial.Marshaller;
import com.ralmelix.serial.TypeRegistry;
import com.ralmelix.serial.Unmarshaller;
import com.ralmelix.util.MiscUtils;
import com.ralmelix.livemark.home.admin.UserScopedService;
import com.garvivel.core.CoreResources;
import com.store.entity.DynamicObject;
import com.store.entity.DynamicType;
import com.store.entity.Entity.Key;
import com.jalnedor.resources.ResourceManager;

import org.slf4j.Logger;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

public class UserAccount extends DynamicObject<UserAccount> implements Comparable {
    protected static final Logger logger = CoreResources.logger;
    protected static final ResourceManager resources = CoreResources.resources;

    public static final String DEFAULT_KEY = "general.default";

    static {
        TypeRegistry.register(27, UserAccount.class);
    }

    /*
     * Model:
     */

	public static final DynamicType.Field<String> loginField     = new DynamicType.Field<String>("login", String.class,
			new DynamicType.Field.DefaultValues(DEFAULT_KEY), true, false);

	/**
	 * The display-name default is looked up from resources once, when the class initializes, so
	 * later resource changes do not affect it.
	 */
	public static final DynamicType.Field<String> displayNameField = new DynamicType.Field<String>("displayName",
			String.class,	new DynamicType.Field.DefaultValues(resources.getString(DEFAULT_KEY)));

	public static final DynamicType.Field<String> domainField    = new DynamicType.Field<String>("domain", String.class,
			new DynamicType.Field.DefaultValues(""));

	/**
	 * The locale and time-zone defaults come from the JVM at class initialization, for example
	 * "en_US" and "Europe/Paris".
	 */
	public static final DynamicType.Field<String> localeField    = new DynamicType.Field<String>("locale", String.class,
			new DynamicType.Field.DefaultValues(Locale.getDefault().toString()));

	public static final DynamicType.Field<String> timeZoneField   = new DynamicType.Field<String>("timeZone", String.class,
			new DynamicType.Field.DefaultValues(TimeZone.getDefault().getID()));

	public static final DynamicType.Field<Boolean> localFlagField   = new DynamicType.Field<Boolean>("local", Boolean.class,
			DynamicType.Field.DefaultValues.BOOLEAN);

	public static void getFields(DynamicType.FieldSet fields) {
		fields.add(loginField);
		fields.add(domainField);
		fields.add(displayNameField);
		fields.add(localeField);
		fields.add(timeZoneField);
		fields.add(localFlagField);
	}

	public UserAccount() {}

    public UserAccount(String login, String displayName, String domain) {
        // The key is derived from the login through keyFor, but this constructor does not set the
        // login field itself.
        this(UserScopedService.keyFor(login), displayName, domain);
    }

    public UserAccount(Key key, String displayName, String domain) {
        setKey(key);
        setDisplayName(displayName);
        setDomain(domain);
    }

    private void setDomain(String domain) {
        setValue(domainField, domain);
    }

    public void setDisplayName(String displayName) {
        setValue(displayNameField, displayName);
    }

    public String getDisplayName() {
        return getValue(displayNameField);
    }

    public String getLogin() {
        return getValue(loginField);
    }

    public String getDomain() {
        return getValue(domainField);
    }

    public Locale getLocale() {
        return MiscUtils.parseLocale(getValue(localeField));
    }

    public void setLocale(Locale locale) {
        // Stored as Locale.toString(), so Locale.US becomes "en_US", and parsed back by
        // MiscUtils.parseLocale; a null locale throws NullPointerException.
        setValue(localeField, locale.toString());
    }

    public TimeZone getTimeZone() {
        return parseTimeZone(getValue(timeZoneField));
    }

    private TimeZone parseTimeZone(String tz) {
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognize, so a bad stored
        // value reads as GMT instead of failing.
        return TimeZone.getTimeZone(tz);
    }

    /**
     * Sets the timezone for this profile
     */
    public void setTimeZone(TimeZone tz) {
        setValue(timeZoneField, tz.getID());
    }

    private byte[] rawData;

    /**
     * Returns the stored array itself, not a copy, so callers share it with this object.
     */
    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    @Override
    public void readFrom(Unmarshaller input) throws IOException {
        super.readFrom(input);
        rawData = input.readBytes();
    }

    @Override
    public void writeTo(Marshaller output) throws IOException {
        super.writeTo(output);
        output.writeBytes(rawData);
    }

    @Override
    public int compareTo(Object o) {
        // Compares logins with String.compareTo; an argument that is not a UserAccount throws
        // ClassCastException, and a null login throws NullPointerException.
        return getLogin().compareTo(((UserAccount) o).getLogin());
    }

    public boolean isLocal() {
        return getValue(localFlagField);
    }

    public void setLocal(boolean local) {
        setValue(localFlagField, local);

        // Resets this field's entry in getFieldStates() right after the write.
        getFieldStates().getState(localFlagField).reset();
    }

    @Override
    public void markFieldHollow(DynamicType.Field field) {
        // The local flag is never marked hollow through this method; every other field is passed
        // to the superclass.
        if (field == localFlagField) {
            return;
        }

        super.markFieldHollow(field);
    }
}
