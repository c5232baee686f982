/*
 * Clock component that reports the current time in a settable time zone. With no zone set, or
 * after setZone(null), it falls back to the JVM default zone, which is looked up on each call.
 */
package com.store.platform;

import com.b.component.BaseComponent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ZonedClock extends BaseComponent {

    private TimeZone zone;

    public void setZone(TimeZone z) {
        zone = z;
    }

    public TimeZone getZone() {
        if (zone != null) {
            return zone;
        } else {
            return TimeZone.getDefault();
        }
    }

    public long getTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Builds a new GregorianCalendar on each call, set to the current instant in getZone().
     */
    public Calendar getCalendar() {
        Calendar cal = new GregorianCalendar(getZone());
        cal.setTimeInMillis(getTimeMillis());
        return cal;
    }
}
