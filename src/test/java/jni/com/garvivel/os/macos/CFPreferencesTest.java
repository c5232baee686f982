package jni.com.garvivel.os.macos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CFPreferencesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String home;

	@Before
	public void useTemporaryHome() {
		home = System.getProperty("user.home");
		System.setProperty("user.home", folder.getRoot().getAbsolutePath());
	}

	@After
	public void restoreHome() {
		System.setProperty("user.home", home);
	}

	@Test
	public void valuesWrittenInOneDomainAreReadBackFromItsFile() {
		CFPreferences writer = new CFPreferences("com.garvivel.test", false);
		assertTrue(writer.setStringValue("client", "Fam\u00e9\tline\nnext"));
		assertTrue(writer.setIntegerValue("count", -42));
		assertTrue(writer.setValue("blob", new byte[] { 0, (byte) 0xff, 7 }));
		assertTrue(writer.synchronize());
		assertTrue(new File(folder.getRoot(), ".config/com.garvivel.test.prefs").isFile());

		CFPreferences reader = new CFPreferences("com.garvivel.test", false);
		assertEquals("Fam\u00e9\tline\nnext", reader.getStringValue("client", null));
		assertEquals(-42, reader.getIntegerValue("count", 0));
		assertArrayEquals(new byte[] { 0, (byte) 0xff, 7 }, reader.getValue("blob", null));
		// a value of another type, another domain or a deleted key gives the default
		assertEquals(5, reader.getIntegerValue("client", 5));
		assertNull(new CFPreferences("com.garvivel.other", false).getStringValue("client", null));
		assertTrue(writer.deleteValue("client"));
		assertEquals("none", reader.getStringValue("client", "none"));
		assertEquals(-42, reader.getIntegerValue("count", 0));
	}
}
