/*
 * Checks that MiscUtils.EmailFormatter trims surrounding spaces from a valid address and throws
 * ParseException both for text that is not an address and for an address whose local part has 1100
 * characters.
 */
package com.ralmelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Arrays;

import org.junit.Test;

public class MiscUtilsTest {

	@Test
	public void emailFormatterRejectsInvalidAndOverlongAddresses() throws ParseException {
		MiscUtils.EmailFormatter formatter = new MiscUtils.EmailFormatter();
		assertEquals("parent@example.org", formatter.stringToValue(" parent@example.org "));
		char[] local = new char[1100];
		Arrays.fill(local, 'a');
		for (String bad : new String[] { "not an address", new String(local) + "@example.org" }) {
			try {
				formatter.stringToValue(bad);
				fail("accepted " + bad.length() + " characters");
			} catch (ParseException expected) {
			}
		}
	}
}
