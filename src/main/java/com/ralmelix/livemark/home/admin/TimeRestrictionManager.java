package com.ralmelix.livemark.home.admin;

import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.b.component.ComponentManager;
import com.store.platform.ZonedClock;
import com.b.store.h2.DataStore;
import com.b.util.Version;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;
import com.app.entity.persistence.mapping.ValueConverter;
import app.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Manager taking care of user quotas and blocked hours
 */
public class TimeRestrictionManager extends UserScopedService<ScheduleSettings> {

    /**
     * Table holding each user's use flag, serialized day lists and version; connect time is mapped
     * to a separate table named "ctdata" instead.
     */
    public static final String TIMES_TABLE_NAME = "times";

    private QuotaTracker store;

    private ZonedClock clock;

    @Override
    public void create(ComponentManager component) {
        super.create(component);
        // The clock is taken in create(), not start(), so the schedule checks below only need the
        // component to have been created.
        clock = component.getComponent(ZonedClock.class);
    }

    @Override
    public synchronized void start() {
        super.start();
        // The quota tracker is only resolved in start(); getForKey reads connect times from it, so
        // lookups must wait until start.
        store = requireComponent(QuotaTracker.class);
    }

    @Override
    protected Class<? extends Entity> entityClass() {
        return ScheduleSettings.class;
    }

    @Override
    public void addLoaders(DynamicType dynamicType, Set<FieldMapping> mappings) {
        // uses a toString converter to save/load the values
        DataStore.Table timesTable = getSchema().getOrCreateTable(TIMES_TABLE_NAME);
        // Connect time lives in its own table, apart from the schedule columns.
        DataStore.Table ctDataTable = getSchema().getOrCreateTable("ctdata");
        super.addTableLoaders(mappings, timesTable);
        addDataLoaders(mappings, timesTable, ctDataTable);
    }

    public void addDataLoaders(Set<FieldMapping> mappings, DataStore.Table timesTable, DataStore.Table ctDataTable) {
        final PersistenceMapper mapper = getEntityStore();
        // The day list width covers the serialized text: one digit plus a comma or newline per
        // slot, 17 slots a day (slotIndex yields 0 to 16). With 7 days that is 7 * 17 * 2 = 238
        // characters, a leading newline and no trailing one.
        Collections.addAll(mappings,
                mapper.mapField(ScheduleSettings.useField, timesTable),
                mapper.mapFieldRange(ScheduleSettings.dayListField, timesTable, 1, ScheduleSettings.getDaysInWeek() * 17 * 2, false, new TimeRestrictionConverter()),
                mapper.mapFieldWithLimit(ScheduleSettings.versionField, timesTable, 1),
                mapper.createFieldMapping(ScheduleSettings.connectTimeField, ctDataTable)
        );
    }

    /**
     * Check if current time allowed by schedule
     * @param setting the schedule
     * @return <code>true</code> if the user can use the network now
     */
    public boolean isAllowedNow(ScheduleSettings setting) {
        Calendar cal = clock.getCalendar();
        // Day lists are indexed 0 for Sunday to 6 for Saturday, then by slot; all hours before 8
        // share slot 0.
        int day = dayOfWeekIndex(cal);
        int hour = slotIndex(cal);
        return setting.getDayList().get(day).get(hour);
    }

    /**
     * Find the amount of time until the schedule reaches a slot that is not allowed
     * @param timeRestriction the schedule
     * @return amount of milliseconds until the next slot not allowed by the schedule, or
     * <code>Long.MAX_VALUE</code> if there is none within a week
     */
    public long millisUntilNextAllowed(ScheduleSettings timeRestriction) {
        Calendar cal = clock.getCalendar();
        // Start instant; cal moves forward day by day and the difference to it is returned.
        long initial = cal.getTimeInMillis();
        // find current day of week and hour
        int startHour = slotIndex(cal);
        List<List<Boolean>> allowed = timeRestriction.getDayList();
        for (int dayCount = 0; dayCount < 7; dayCount++) { // up to 7, do not go into infinite loop
            List<Boolean> dayList = allowed.get(dayOfWeekIndex(cal));
            // Only the first day starts at the current slot; later days are scanned from slot 0.
            for (int hourCount = dayCount == 0 ? startHour: 0; hourCount < dayList.size(); hourCount++) {
                // A blocked slot maps back to hour slot + 7, and slot 0 to midnight; minutes and
                // seconds stay as they are now. At 14:30 (slot 7) with slot 9 blocked the result
                // is 16:30, two hours; a blocked current slot gives 0.
                if (!dayList.get(hourCount)) {
                    if (dayCount == 0 && hourCount == startHour) {
                        return 0;
                    }
                    // set cal hour
                    cal.set(Calendar.HOUR_OF_DAY, hourCount > 0 ? hourCount + 7 : 0);
                    return cal.getTimeInMillis() - initial;
                }
            }
            // advance date
            cal.add(Calendar.DATE, 1);
        }
        return Long.MAX_VALUE; // no hour where the user is blocked
    }

    /**
     * @param date the calendar date
     * @return <tt>Calendar.DAY_OF_WEEK</tt> converted to an index from 0 to 6 suitable to index {@link
     * ScheduleSettings#getDayLists()}
     */
    public static int dayOfWeekIndex(Calendar date) {
        // Calendar.SUNDAY is 1 and SATURDAY is 7, so Sunday maps to 0 and Saturday to 6.
        return date.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * @param date the calendar date
     * @return the hour of day minus 7, at least 0, suitable to index a day list of {@link ScheduleSettings#getDayLists()}
     */
    public static int slotIndex(Calendar date) {
        // Hours 0 to 7 give slot 0, 8 gives 1 and 23 gives 16, so a day has 17 slots. Example:
        // 14:30 gives 7.
        return Math.max(0, date.get(Calendar.HOUR_OF_DAY) - 7);
    }

    @Override
    public ScheduleSettings createNew() {
        return new ScheduleSettings(UserRegistry.DEFAULT_LOGIN_KEY);
    }

    @Override
    public ScheduleSettings getForKey(@NonNull Entity.Key key) {
        final ScheduleSettings entry = super.getForKey(key);
        // Connect time comes from the quota tracker on every lookup and overwrites any loaded
        // value.
        entry.storeValue(ScheduleSettings.connectTimeField , getStore().getOrCreate(key));
        return entry;
    }

    /**
     * The connect time is not marked new: its row in ctdata belongs to the quota tracker, which
     * writes it.
     */
    @Override
    protected void applyNewEntries(ScheduleSettings entry, Iterator<DynamicType.Field> savedFields) {
        final List<DynamicType.Field> fields = new ArrayList<>();
        while (savedFields.hasNext()) {
            final DynamicType.Field field = savedFields.next();
            if (field != ScheduleSettings.connectTimeField) {
                fields.add(field);
            }
        }
        super.applyNewEntries(entry, fields.iterator());
    }

    protected QuotaTracker getStore() {
        return store;
    }

    @Override
    public void onScheduleChanged(Version previousVersion, Version currentVersion) {
        // getAllEntries loads every known key into the cache, so sumCounts below writes all of
        // them after enforcement.
        final Collection<ScheduleSettings> settings = getAllEntries().values();
        for (ScheduleSettings timeRestriction : settings) {
            enforceSchedule(timeRestriction, previousVersion, currentVersion);
        }
        // save all cached entries after changing the schedule
        sumCounts();
    }

    public static void enforceSchedule(ScheduleSettings query, Version previousVersion, Version currentVersion) {
        // Only a step from a minor below 7 to 7 or above converts, e.g. 1.6 to 1.7; 1.7 to 1.8, or
        // a previous major of 0, leaves the lists as they are.
        if (previousVersion.getMajor() >= 1 && previousVersion.getMinor() < 7 && currentVersion.getMinor() >= 7) {
            // upgrading from a minor version below 7 to 7 or above converts the stored day lists
            query.setDayList(com.store.home.schedule.util.DayListUtils.extendHours(query.getDayList()));
        }
    }

    /**
     * Stores day lists as text: days separated by newlines, slots by commas, 1 for allowed and 0
     * otherwise. [[true,false],[false]] becomes "\n1,0\n0".
     */
    public static class TimeRestrictionConverter implements ValueConverter<List<List<Boolean>>, String> {
        private String rowSeparator = "\n";
        private String columnSeparator = ",";
        private static final String ON = "1";

        @Override
        public List<List<Boolean>> fromDatabase(String value) {
            List<List<Boolean>> dayLists = new ArrayList<>();
            // Separators come back as tokens (last argument true), so each newline opens a new
            // day; values before the first newline go into a list that is never added. An empty
            // string yields no days.
            StringTokenizer tokenizer = new StringTokenizer(value, rowSeparator + columnSeparator, true);
            List<Boolean> hourList = new ArrayList<>();
            while (tokenizer.hasMoreTokens()) {
                String valueStr = tokenizer.nextToken();
                if (rowSeparator.equals(valueStr)) {
                    hourList = new ArrayList<>();
                    dayLists.add(hourList);
                } else if (!columnSeparator.equals(valueStr)) {
                    hourList.add(ON.equals(valueStr));
                }
            }
            return dayLists;
        }

        @Override
        public String toDatabase(List<List<Boolean>> value) {
            // The leading newline is what makes fromDatabase open the first day; the trailing
            // newline is cut below, so an empty list becomes an empty string.
            final StringBuilder builder = new StringBuilder(rowSeparator);
            for (List<Boolean> dayList : value) {
                String columnStarter = "";
                for (Boolean hourListValue: dayList) {
                    builder.append(columnStarter).append(hourListValue ? ON : "0");
                    columnStarter = columnSeparator;
                }
                builder.append(rowSeparator);
            }
            return builder.substring(0, builder.length() - rowSeparator.length());
        }
    }
}
