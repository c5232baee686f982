package jni.com.garvivel.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ralmelix.exception.FormattedException;
import com.store.platform.OperatingSystem;

public class NativeUtilsTest {

	@Test
	public void requiredLibrariesThrowAndOptionalOnesAnswerFalse() {
		assertTrue(NativeUtils.loadLibraryWithName("josutils", true));
		assertFalse(NativeUtils.loadLibraryWithName("no-such-library", false));
		try {
			NativeUtils.loadLibraryWithName("no-such-library", true);
			fail("a missing required library must throw");
		} catch (FormattedException expected) {
		}
	}

	@Test
	public void systemFamilyFollowsOsName() {
		String saved = System.getProperty("os.name");
		try {
			System.setProperty("os.name", "Mac OS X");
			assertEquals(OperatingSystem.MacOS, NativeUtils.getSystemFamily());
			System.setProperty("os.name", "Windows 10");
			assertEquals(OperatingSystem.Windows, NativeUtils.getSystemFamily());
			System.setProperty("os.name", "Linux");
			assertEquals(OperatingSystem.Linux, NativeUtils.getSystemFamily());
		} finally {
			System.setProperty("os.name", saved);
		}
	}

	@Test
	public void architectureFollowsOsArch() {
		String saved = System.getProperty("os.arch");
		try {
			System.setProperty("os.arch", "amd64");
			assertEquals("x86_64", NativeUtils.getArchitecture().getName());
			System.setProperty("os.arch", "aarch64");
			assertEquals("aarch64", NativeUtils.getArchitecture().getName());
		} finally {
			System.setProperty("os.arch", saved);
		}
	}
}
