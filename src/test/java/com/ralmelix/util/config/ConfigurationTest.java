/*
 * Writes a property list file by hand, loads it into a Configuration, reads an integer, a string,
 * a list and a boolean, and checks that a system property with the same key overrides the stored
 * port. It then saves one changed value and rereads the file into a new Configuration: user values
 * survive while registered defaults are not written. A second test checks that a file whose root
 * is a list gives an empty dictionary.
 */
package com.ralmelix.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The port property is cleared after each test as well, so a failed assertion cannot leave the
	 * override set for other tests.
	 */
	@After
	public void clearProperty() {
		System.clearProperty("garvivel.admin.port");
	}

	@Test
	public void readsAPropertyListWritesItBackAndHonoursSystemOverrides() throws Exception {
		File cfg = folder.newFile("livemark.cfg");
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><dict>\n"
				+ "<key>garvivel.admin.port</key><integer>25680</integer>\n"
				+ "<key>livemark.dictionaries.root</key><string>data</string>\n"
				+ "<key>home.list</key><array><string>a</string><string>b</string></array>\n"
				+ "<key>debug</key><true/>\n"
				+ "</dict></plist>\n";
		try (OutputStream out = new FileOutputStream(cfg)) {
			out.write(plist.getBytes(StandardCharsets.UTF_8));
		}

		Configuration config = new Configuration();
		// A default registered before loading; the end of the test checks it is not saved with the
		// user's values.
		config.registerDefaults(Collections.<String, Object>singletonMap("garvivel.admin.host", "127.0.0.1"));
		config.loadFrom(cfg);
		assertEquals(Integer.valueOf(25680), config.getObject("garvivel.admin.port"));
		assertEquals("data", config.getString("livemark.dictionaries.root"));
		assertEquals(Arrays.asList("a", "b"), config.getList("home.list"));
		assertTrue(config.getBoolean("debug"));

		// The system property is read as an override: getInt returns 26000 though the file holds
		// 25680.
		System.setProperty("garvivel.admin.port", "26000");
		assertEquals(26000, config.getInt("garvivel.admin.port"));
		System.clearProperty("garvivel.admin.port");

		// The value comes first and the key second in setString.
		config.setString("other", "livemark.dictionaries.root");
		assertTrue(config.save());
		Configuration reread = new Configuration(cfg);
		assertEquals("other", reread.getString("livemark.dictionaries.root"));
		assertEquals(25680, reread.getInt("garvivel.admin.port"));
		assertEquals(Arrays.asList("a", "b"), reread.getList("home.list"));
		// Registered defaults are not user values, so they are not written to the file.
		assertEquals(null, reread.getObject("garvivel.admin.host"));
	}

	@Test
	public void aListRootIsNotAConfiguration() throws Exception {
		File cfg = folder.newFile("list.cfg");
		try (OutputStream out = new FileOutputStream(cfg)) {
			// Writes a list root instead of a dictionary through the same serializer the
			// configuration uses.
			PropertyListSerializer.write(out, Arrays.asList("x"));
		}
		Configuration config = new Configuration(cfg);
		// Loading a list root must not fail; the dictionary read back is empty.
		assertTrue(config.getDictionary(2).isEmpty());
	}
}
