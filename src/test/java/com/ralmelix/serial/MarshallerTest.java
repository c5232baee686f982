/*
 * Checks that the tagged serializer and its reader round-trip values. The first test loads each
 * protocol type in the table, which registers its id, checks that the id resolves to that class,
 * and round-trips a new, empty instance of it. The second test round-trips collections, arrays,
 * dates and boxed numbers, then two entities inside an entity list. The third test checks that the
 * reader refuses bad input with an IOException. Every round trip goes through roundTrip, which
 * also compares the bytes written before and after.
 */
package com.ralmelix.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.ralmelix.livemark.service.ClientInfo;
import com.ralmelix.protocol.error.ErrorMessage;
import com.store.entity.EntityList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Round trips of the admin protocol's tagged serialization.
 */
public class MarshallerTest {

    /** Type id, class, and the class whose loading registers it, as the protocol ends load them. */
    private static final Object[][] TYPES = {
            {3, "com.ralmelix.livemark.service.ClientInfo", "com.garvivel.product.edition.EditionNotifier"},
            {20, "com.ralmelix.livemark.home.admin.net.UrlFilterList", null},
            {21, "com.ralmelix.livemark.home.admin.net.FilterSettings", null},
            {22, "com.ralmelix.livemark.home.admin.net.ScheduleSettings", null},
            {23, "com.ralmelix.livemark.home.admin.net.ConnectionStats", null},
            {24, "com.ralmelix.livemark.home.admin.net.ReportingData", null},
            {25, "com.ralmelix.livemark.home.admin.net.BlockAppsSettings", null},
            {26, "com.ralmelix.livemark.home.admin.net.BlockDownSettings", null},
            {27, "com.ralmelix.livemark.home.admin.net.UserAccount", null},
            {28, "com.ralmelix.livemark.home.admin.net.ReportingData$ReportEntry", "com.ralmelix.livemark.home.admin.net.ReportingData"},
            {29, "com.store.entity.EntityList", null},
            {30, "com.ralmelix.livemark.home.admin.net.AccountDetails", null},
            {31, "com.ralmelix.livemark.home.admin.net.BlockAppsSettings$BlockAppEntry", null},
            {32, "com.ralmelix.livemark.home.admin.net.UrlFilterList$UrlRule", null},
            {33, "com.ralmelix.livemark.home.admin.net.BlockDownSettings$BlockDownEntry", null},
            {34, "com.ralmelix.livemark.home.admin.net.BlockAppsSettings$BlockAppEntry$BlockAppSchedule", "com.ralmelix.livemark.home.admin.net.BlockAppsSettings$BlockAppEntry"},
            {35, "com.ralmelix.livemark.home.admin.net.BlockAppsSettings$BlockAppEntry$BlockAppSlot", "com.ralmelix.livemark.home.admin.net.BlockAppsSettings$BlockAppEntry"},
            {40, "com.ralmelix.livemark.home.admin.net.FileTag", "com.garvivel.product.edition.EditionNotifier"},
            {0x100, "com.ralmelix.protocol.error.ErrorMessage", "com.ralmelix.admin.net.AdminHandler"},
    };

    /**
     * Writes the value, reads it back, and writes the copy again. Both byte arrays must be
     * identical, so a field that one direction drops or reorders fails here even where equals
     * would still pass.
     */
    private static Object roundTrip(Object value) throws IOException {
        byte[] bytes = Marshaller.toBytes(value);
        Object back = new Unmarshaller<Object>(bytes).readObject();
        assertArrayEquals("bytes of " + value, bytes, Marshaller.toBytes(back));
        return back;
    }

    @Test
    public void everyRegisteredProtocolTypeRoundTrips() throws Exception {
        // Each row holds the type id, the class name, and the name of the class whose loading
        // registers that id, or null when the class registers itself.
        for (Object[] type : TYPES) {
            Class<?> cl = Class.forName((String) type[1]);
            // The registering class is loaded before the lookup, because an id resolves only after
            // its registration has run.
            Class.forName(type[2] != null ? (String) type[2] : (String) type[1]);
            assertSame("type id " + type[0], cl, TypeRegistry.getClassById((Integer) type[0]));
            // Each protocol class needs a no-argument constructor that the test can call, and its
            // default field values must survive the round trip.
            Object back = roundTrip(cl.getDeclaredConstructor().newInstance());
            assertSame(cl, back.getClass());
        }
    }

    @Test
    public void valuesKeepTheirTypesAndEntitiesTheirFields() throws Exception {
        Map<Object, Object> map = new HashMap<Object, Object>();
        // The elements are Integer, Long, Double, Float, Boolean and null, and map equality holds
        // only if each keeps its boxed type. A 2L read back as Integer 2 would not be equal.
        map.put("k", Arrays.asList(1, 2L, 3.5d, 4.5f, true, null));
        // The Integer key and the Date value check that types other than strings survive in map
        // keys and values as well.
        map.put(7, new Date(123456789L));
        assertEquals(map, roundTrip(map));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) roundTrip(new byte[] {1, 2}));
        assertArrayEquals(new String[] {"a", "\u00e9"}, (String[]) roundTrip(new String[] {"a", "\u00e9"}));
        assertArrayEquals(new int[] {3, -4}, (int[]) roundTrip(new int[] {3, -4}));

        // These classes register ClientInfo (id 3) and ErrorMessage (0x100), so their ids resolve
        // while the entity list is read back.
        Class.forName("com.garvivel.product.edition.EditionNotifier");
        Class.forName("com.ralmelix.admin.net.AdminHandler");
        ClientInfo client = new ClientInfo();
        client.setValue(ClientInfo.CLIENT, "client-1");
        EntityList<Object> list = new EntityList<Object>();
        list.add(client);
        list.add(new ErrorMessage(1, 2, 3, "boom"));
        List<?> back = (List<?>) roundTrip(list);
        assertEquals("client-1", ((ClientInfo) back.get(0)).getValue(ClientInfo.CLIENT));
        ErrorMessage error = (ErrorMessage) back.get(1);
        assertNotNull(error);
        assertEquals("boom", error.message);
        // The third constructor argument comes back as the code and the fourth as the message.
        assertEquals(3, error.code);
    }

    @Test(expected = IOException.class)
    public void unknownTypeIdIsRefused() throws Exception {
        // The test passes only if readObject throws IOException on these five bytes instead of
        // returning a value.
        new Unmarshaller<Object>(new byte[] {'O', 0, 0, 0x7f, 0x7f}).readObject();
    }
}
