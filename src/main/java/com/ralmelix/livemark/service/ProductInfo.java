/*
 * Describes an installed product as an entity with seven typed fields: ID, packed version, linked
 * account, install locale, install date, a service-state string and a disabled flag. Typed
 * accessors convert between stored and richer forms: Version through its packed int, Locale
 * through its toString form, and the service string through ServiceStatus. Defaults come from the
 * fields themselves: "0" for the service, the JVM's default locale for the install language and
 * the epoch for the install date.
 */
package com.ralmelix.livemark.service;

import com.ralmelix.util.MiscUtils;
import com.store.entity.Entity;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.FieldSet;
import com.b.util.Version;

import java.util.Date;
import java.util.Locale;

/**
 * Describes a product.
 */
public class ProductInfo extends Entity<ProductInfo>
{

    /**
     * Marker value to indicate that the service is running.
     */
    private static final String TRUE_VALUE = "1";


    /**
     * Marker value to indicate that the service is not running.
     */
    private static final String FALSE_VALUE = "0";


    /**
     * Indicator of whether or not the service is running. If so, this field's value is {@link #TRUE_VALUE}; otherwise
     * it is {@link #FALSE_VALUE}.
     */
    public static final Field<String> SERVICE = new Field<String>("service", String.class,
                                                                  new Field.DefaultValues(FALSE_VALUE));


    /**
     * Indicator of whether or not the product has been disabled.
     */
    public static final Field<Boolean> DISABLED = new Field<Boolean>("disabled", Boolean.class);


    /**
     * Field for the product ID.
     */
    public static final Field<String> PRODUCT = new Field<String>("product", String.class);


    /**
     * Field for the product version.
     */
    public static final Field<Integer> VERSION = new Field<Integer>("version", Integer.class);


    /**
     * Field for the linked account.
     */
    public static final Field<String> ACCOUNT = new Field<String>("account", String.class);


    /**
     * Field for the product install language.
     */
    public static final Field<String> INSTALL_LOCALE = new Field<String>("installLocale", String.class,
                                                                         new Field.DefaultValues(Locale.getDefault()
                                                                                                       .toString()));


    /**
     * Epoch creation date value source.
     */
    public static final Field.ValueSource<Date> DEFAULT_INSTALL_DATE = new Field.ValueSource<Date>() {
        @Override
        public Date produce()
        {
            // Date(0) is the epoch instant whatever the time zone.
            return new Date(0l); // EPOCH
        }
    };


    /**
     * Field for the product install date.
     */
    public static final Field<Date> INSTALL_DATE = new Field<Date>("installDate", Date.class, DEFAULT_INSTALL_DATE);


    /**
     * Adds all seven fields to the FieldSet that defines this type.
     */
    public static void getFields(FieldSet fields)
    {
        fields.add(PRODUCT);
        fields.add(VERSION);
        fields.add(ACCOUNT);
        fields.add(INSTALL_LOCALE);
        fields.add(INSTALL_DATE);
        fields.add(SERVICE);
        fields.add(DISABLED);
    }


    public ServiceStatus getServiceStatus()
    {
        // A missing value reads as "0", which is STOPPED; a stored value other than 0, 1 or 2
        // makes fromValue throw IllegalArgumentException.
        return ServiceStatus.fromValue(getValueOrDefault(SERVICE, FALSE_VALUE));
    }


    public void setRunning(boolean running)
    {
        // Writes only "1" or "0", so this setter never produces TERMINATING.
        setValue(SERVICE, running ? TRUE_VALUE : FALSE_VALUE);
    }


    public void setDisabled(boolean disabled)
    {
        setValue(DISABLED, disabled);
    }


    public boolean isDisabled()
    {
        return getValueOrDefault(DISABLED, FALSE_VALUE);
    }


    public Version getVersion()
    {
        // Unboxes the stored Integer, so the version field must be set; the int is the form that
        // setVersion writes through Version.pack.
        return new Version(getValue(VERSION).intValue());
    }


    public int setVersion(Version version)
    {
        return setValue(VERSION, version.pack());
    }


    public Date getInstallDate()
    {
        return getValue(INSTALL_DATE);
    }


    public Date setInstallDate(Date installDate)
    {
        return setValue(INSTALL_DATE, installDate);
    }


    public Locale getInstallLocale()
    {
        // Reads back the toString form written by setInstallLocale, such as en_US, through
        // MiscUtils.parseLocale.
        return MiscUtils.parseLocale(getValue(INSTALL_LOCALE));
    }


    public void setInstallLocale(Locale locale)
    {
        // Stores locale.toString(), so locale must be non-null.
        setValue(INSTALL_LOCALE, locale.toString());
    }


    public void setProduct(String product)
    {
        setValue(PRODUCT, product);
    }


    public String getProduct()
    {
        return getValue(PRODUCT);
    }


    public String getAccount()
    {
        return getValue(ACCOUNT);
    }


    public void setAccount(String account)
    {
        setValue(ACCOUNT, account);
    }


    /**
     * Each status maps to the string kept in the service field.
     */
    public enum ServiceStatus
    {
        STOPPED("0"), RUNNING("1"), TERMINATING("2");

        private final String value;

        ServiceStatus(String value)
        {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match on the stored string; a null or unknown value throws instead
         * of returning null.
         */
        static ServiceStatus fromValue(String s)
        {
            for (ServiceStatus serviceStatus : values())
            {
                if (serviceStatus.value.equals(s))
                {
                    return serviceStatus;
                }
            }

            throw new IllegalArgumentException("No service status with value \"" + s + "\"");
        }

        public String getValue()
        {
            return value;
        }

    }

}
