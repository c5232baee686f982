package com.ralmelix.common.util.options;

/**
 * One command line option: its long name ("--name"), whether it takes an argument (0 none,
 * 1 required), an optional flag buffer and its short letter ("-x"), which is also the value
 * {@link OptionParser#next()} returns for it.
 */
public class OptionSpec {

	public static final int NO_ARGUMENT = 0;

	public static final int REQUIRED_ARGUMENT = 1;

	private final String name;
	private final int hasArg;
	private final StringBuffer flag;
	private final int value;

	/**
	 * When flag is not null, the parser stores the option's value in it and next() returns 0.
	 */
	public OptionSpec(String name, int hasArg, StringBuffer flag, int value) {
		this.name = name;
		this.hasArg = hasArg;
		this.flag = flag;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public boolean hasArgument() {
		return hasArg == REQUIRED_ARGUMENT;
	}

	StringBuffer getFlag() {
		return flag;
	}

	public int getValue() {
		return value;
	}
}
