package jni.com.garvivel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XolFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void findsListedHostsAndTheirParentDomainsAndUpdatesFromAFileUrl() throws Exception {
		assertTrue(XolFile.isAvailable());
		File list = folder.newFile("black.xol");
		Files.write(list.toPath(), "# host category\nexample.com 4\nCasino.ORG 0x10\nallowed.net\n".getBytes(StandardCharsets.US_ASCII));
		XolFile xol = new XolFile(list, XolFile.Type.Black);
		assertTrue(xol.load());
		assertEquals(3, xol.getCountOfDomain());

		assertEquals(4, xol.check("http://user@www.Example.com:8080/path?q=1").getFlags());
		assertEquals(16, xol.check("casino.org").getFlags());
		assertTrue(xol.check("https://allowed.net/").isAllowed());
		assertNull(xol.check("http://example.community/"));
		assertNull(xol.check("http:///nohost"));

		File update = folder.newFile("update.xol");
		Files.write(update.toPath(), "other.com 2\n".getBytes(StandardCharsets.US_ASCII));
		xol.setUpdateURL(update.toURI().toString());
		xol.update();
		long end = System.currentTimeMillis() + 5000;
		while (xol.check("other.com") == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(2, xol.check("http://www.other.com/").getFlags());
		assertNull(xol.check("example.com"));
		assertEquals("other.com 2\n", new String(Files.readAllBytes(list.toPath()), StandardCharsets.US_ASCII));
	}
}
