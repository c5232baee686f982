/*
 * Runs HttpDatabase against a JDK HttpServer on a free local port, whose handler records each
 * request as path, query and body. A load.php path answers a tab-separated OK line, delete.php
 * gets status 500, and any other path answers "NOT FOUND" with status 200. setUp points the
 * product's server URL at this server and defines a users table of three columns. The tests check
 * how a reply becomes a row, an exception or a count of zero, and what each request carried.
 */
package com.platform.home.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.b.component.ComponentManager;
import com.b.store.h2.DataStore;
import com.garvivel.product.Product;
import com.garvivel.product.ProductBase;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The HTTP "database" client against a local server answering like the remote scripts.
 */
public class HttpDatabaseTest {

    static {
        // The JDK picks its socket options by os.name, and the tests run as "Mac OS X" on Linux.
        String os = System.getProperty("os.name");
        // The changed name applies only while the class loads, and the finally block restores the
        // real value for everything after.
        System.setProperty("os.name", "Linux");
        try {
            // Class.forName initializes the class under the changed name; if the class is missing,
            // loading this test class fails.
            Class.forName("jdk.net.ExtendedSocketOptions");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("os.name", os);
        }
    }

    private HttpServer server;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpDatabase db;
    private DataStore.Table table;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is read to its end before the reply and trimmed when recorded, so the entries
        // look like "/db/users/load.php?id=7 product=home-test".
        server.createContext("/db/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String path = exchange.getRequestURI().getPath();
            requests.add(path + "?" + exchange.getRequestURI().getRawQuery() + " " + body.toString("UTF-8").trim());
            int status = path.endsWith("delete.php") ? 500 : 200;
            byte[] reply = (path.endsWith("load.php") ? "OK\tAlice\t 42 " : "NOT FOUND").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();

        System.setProperty("product.identifier", "home-test");
        ComponentManager manager = new ComponentManager();
        // The server URL is an attribute of the manager; the overridden getServerUrl reads it back
        // through ProductBase from the Product component.
        manager.setAttribute("garvivel.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/db/");
        manager.instantiateComponent(Product.class);
        db = new HttpDatabase() {
            @Override
            public String getServerUrl() {
                return getManager().getComponent(ProductBase.class).getServerUrl().toASCIIString();
            }
        };
        manager.addComponent(db);
        manager.startAll();
        // Columns are added in the order id, name, age, the order in which the values of a reply
        // line are read here.
        table = db.getOrCreateTable("users");
        table.addColumn("id", Types.INTEGER, null, -1, true);
        table.addColumn("name", Types.VARCHAR, null, 20, false);
        table.addColumn("age", Types.INTEGER, null, -1, false);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("product.identifier");
    }

    @Test
    public void okLineIsParsedIntoARow() throws Exception {
        // A filter of id 7 becomes the query "id=7".
        DataStore.ValueSource filter = db.createValue(table.findColumn("id"), 7);
        DataStore.RowSource rows = table.fetchRows(Collections.singleton(table.findColumn("name")), filter);
        assertTrue(rows.nextRow());
        assertEquals("Alice", rows.getValue(table.findColumn("name")));
        // Only name was asked for, yet age is filled too, from " 42 " with its spaces trimmed and
        // kept as a string.
        assertEquals("42", rows.getValue(table.findColumn("age")));
        assertFalse(rows.nextRow());
        // The product identifier from the system property is sent in the body.
        assertEquals("/db/users/load.php?id=7 product=home-test", requests.get(0));
    }

    @Test
    public void replyWithoutOkIsRaisedAndErrorStatusGivesNoRow() throws Exception {
        DataStore.Table.ColumnMap values = new DataStore.Table.ColumnMap();
        values.put(table.findColumn("name"), "Bob Smith");
        try {
            // Without a filter the query is "null", and the value is form-encoded in the body,
            // with its space as "+". The "NOT FOUND" reply comes with status 200 and still raises
            // a DatabaseException carrying the reply text.
            table.update(values, db.getValueSource());
            fail("a reply without OK should be raised");
        } catch (DataStore.DatabaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NOT FOUND"));
        }
        assertEquals("/db/users/save.php?null name=Bob+Smith&product=home-test", requests.get(0));

        // delete.php answers 500, and removeRows returns 0 rows instead of throwing.
        assertEquals(0, table.removeRows(db.getValueSource()));
    }
}
