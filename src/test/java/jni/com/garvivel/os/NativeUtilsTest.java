/*
 * Checks that NativeUtils.loadLibraryWithName returns true for the josutils library, returns false
 * for a missing library that is optional, and throws FormattedException for a missing library that
 * is required.
 */
package jni.com.garvivel.os;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ralmelix.exception.FormattedException;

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
}
