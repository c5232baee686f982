package com.ralmelix.common.util.options;

/**
 * Walks a command line option by option: "-x", "-x arg", "-xarg", "--name", "--name=arg" and
 * "--name arg". Parsing ends at the first argument that is not an option, or after "--".
 */
public class OptionParser {

	private final String program;
	private final String[] args;
	private final OptionSpec[] specs;
	private boolean strict;
	private int index;
	private String argument;

	public OptionParser(String program, String[] args, OptionSpec[] specs) {
		this.program = program;
		this.args = args;
		this.specs = specs;
	}

	/**
	 * In strict mode an unknown option, like an option that lacks its argument, gives '?';
	 * otherwise unknown options are skipped.
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	/**
	 * Returns the value of the next option, '?' for an invalid one, or -1 when no option is left.
	 */
	public int next() {
		argument = null;
		while (index < args.length) {
			String arg = args[index];
			if (arg.equals("--")) {
				index++;
				return -1;
			}
			if (!arg.startsWith("-") || arg.length() < 2) {
				return -1;
			}
			index++;
			OptionSpec spec = null;
			String attached = null;
			if (arg.startsWith("--")) {
				String name = arg.substring(2);
				int eq = name.indexOf('=');
				if (eq >= 0) {
					attached = name.substring(eq + 1);
					name = name.substring(0, eq);
				}
				for (OptionSpec s : specs) {
					if (s.getName().equals(name)) {
						spec = s;
					}
				}
			} else {
				for (OptionSpec s : specs) {
					if (s.getValue() == arg.charAt(1)) {
						spec = s;
					}
				}
				if (arg.length() > 2) {
					attached = arg.substring(2);
				}
			}
			if (spec == null || (!spec.hasArgument() && attached != null)) {
				if (strict) {
					System.err.println(program + ": unrecognized option '" + arg + "'");
					return '?';
				}
				continue;
			}
			if (spec.hasArgument()) {
				if (attached == null && index < args.length) {
					attached = args[index++];
				}
				if (attached == null) {
					System.err.println(program + ": option '" + arg + "' requires an argument");
					return '?';
				}
				argument = attached;
			}
			if (spec.getFlag() != null) {
				spec.getFlag().setLength(0);
				spec.getFlag().append((char) spec.getValue());
				return 0;
			}
			return spec.getValue();
		}
		return -1;
	}

	/**
	 * The argument of the option that next() returned last, or null.
	 */
	public String getArgument() {
		return argument;
	}
}
