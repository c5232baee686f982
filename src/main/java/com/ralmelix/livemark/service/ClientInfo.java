/*
 * Describes one licensed client as a dynamic object with five typed fields: client ID, serial,
 * computer name, expiration date and license status. Setters normalize the ID and the serial. The
 * status is stored as an int code and mapped back to LicenseStatus on read.
 */
package com.ralmelix.livemark.service;

import com.store.entity.DynamicObject;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.FieldSet;

import java.util.Calendar;
import java.util.Date;

public class ClientInfo extends DynamicObject<ClientInfo>
{

    /**
     * The client ID.
     */
    public static final Field<String> CLIENT = new Field<String>("client", String.class);


    /**
     * The client's serial number.
     */
    public static final Field<String> SERIAL = new Field<String>("serial", String.class);


    /**
     * The computer name.
     */
    public static final Field<String> COMPUTER = new Field<String>("computer", String.class);


    /**
     * Epoch expiration date value source.
     */
    public static final Field.ValueSource<Date> DEFAULT_EXPIRATION = new Field.ValueSource<Date>() {
        @Override
        public Date produce()
        {
            // A cleared Calendar has no fields set, so getTime gives its zero point in the default
            // time zone, which serves as the expiration's default value.
            Calendar c = Calendar.getInstance();
            c.clear();
            return c.getTime();
        }
    };


    /**
     * The date on which this client expires.
     */
    public static final Field<Date> EXPIRATION = new Field<Date>("expiration", Date.class, DEFAULT_EXPIRATION);


    /**
     * The license status for this client.
     */
    public static final Field<Integer> STATUS = new Field<Integer>("status", Integer.class);


    public ClientInfo()
    {
    }


    public ClientInfo(String client, String serial)
    {
        setClient(client);
        setSerial(serial);
    }


    /**
     * Adds all five fields to the FieldSet that defines this type.
     */
    public static void getFields(FieldSet fields)
    {
        fields.add(CLIENT);
        fields.add(SERIAL);
        fields.add(COMPUTER);
        fields.add(EXPIRATION);
        fields.add(STATUS);
    }


    public void setClient(String id)
    {
        // Trims surrounding whitespace; null is stored as null.
        setValue(CLIENT, id != null ? id.trim() : id);
    }


    public String getClient()
    {
        return getValue(CLIENT);
    }


    public String setSerial(String serial)
    {
        // Trims and lowercases, so " AB12 " is stored as "ab12"; null is stored unchanged.
        return setValue(SERIAL, serial != null ? serial.trim().toLowerCase() : serial);
    }


    public String getSerial()
    {
        return getValue(SERIAL);
    }


    public String setComputer(String computer)
    {
        return setValue(COMPUTER, computer);
    }


    public String getComputer()
    {
        return getValue(COMPUTER);
    }


    public Date setExpiration(Date expiration)
    {
        return setValue(EXPIRATION, expiration);
    }


    public Date getExpiration()
    {
        return getValue(EXPIRATION);
    }


    public LicenseStatus getStatus()
    {
        // Null when the status is unset or holds a code that no LicenseStatus has.
        return LicenseStatus.fromCode(getValue(STATUS));
    }


    public LicenseStatus setStatus(LicenseStatus status)
    {
        // Stores the numeric code, so status must be non-null; the value setValue returns is
        // mapped back through fromCode.
        return LicenseStatus.fromCode(setValue(STATUS, status.getCode()));
    }


    public static enum LicenseStatus
    {
        /**
         * The stored codes do not follow declaration order, so lookups go through fromCode rather
         * than ordinal.
         */
        OK(2), ERROR(3), EXPIRED(1), INVALID(0);

        private final int code;

        LicenseStatus(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        public static LicenseStatus fromCode(Integer code)
        {
            for (LicenseStatus status : values())
            {
                // The null check comes first so that a null code is never unboxed in the
                // comparison.
                if (code != null && status.code == code)
                {
                    return status;
                }
            }
            // Unknown or unset codes yield null, so getStatus can return null.
            return null;
        }

    }

}
