/*
 * Checks OptionParser on the parser helper's two options, strict by default: each spelling of an
 * option and its argument, '?' for every malformed token, and -1 once options end.
 */
package com.ralmelix.common.util.options;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionParserTest {

	// The options of HomeServer's command line.
	private static OptionParser parser(String... args) {
		// Config's 1 lets -c take a value, attached or in the next token; version's 0 means it
		// takes none.
		OptionSpec[] option = { new OptionSpec( "version", 0, null, 'v' ),
				new OptionSpec( "config", 1, null, 'c' )};
		OptionParser optionParser = new OptionParser("Livemark", args, option);
		optionParser.setStrict(true);
		return optionParser;
	}

	@Test
	public void readsShortAndLongFormsOfTheHomeServerOptions() {
		// The config value comes separate, after =, attached, then separate; -cc.cfg splits after
		// its letter.
		OptionParser p = parser("-v", "-c", "a.cfg", "--config=b.cfg", "--version", "-cc.cfg", "--config", "d.cfg");
		assertEquals('v', p.next());
		assertEquals('c', p.next());
		assertEquals("a.cfg", p.getArgument());
		assertEquals('c', p.next());
		assertEquals("b.cfg", p.getArgument());
		assertEquals('v', p.next());
		assertEquals('c', p.next());
		assertEquals("c.cfg", p.getArgument());
		assertEquals('c', p.next());
		assertEquals("d.cfg", p.getArgument());
		assertEquals(-1, p.next());
	}

	@Test
	public void strictParsingReportsUnknownOptionsAndMissingArguments() {
		OptionParser p = parser("-x", "--verbose", "--version=1", "-c");
		assertEquals('?', p.next());
		assertEquals('?', p.next());
		// --version=1 gives a value to an option that takes none.
		assertEquals('?', p.next());
		assertEquals('?', p.next());
		assertEquals(-1, p.next());

		OptionParser lenient = parser("-x", "-v");
		// Not strict, the unknown -x is passed over, so 'v' comes first.
		lenient.setStrict(false);
		assertEquals('v', lenient.next());
	}

	@Test
	public void parsingStopsAtTheFirstOperand() {
		OptionParser p = parser("-v", "file", "-c", "x");
		assertEquals('v', p.next());
		// The operand "file" ends parsing, so -c is never read.
		assertEquals(-1, p.next());
		assertEquals(-1, parser("--", "-v").next());
	}
}
