package com.b.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;

import com.app.swing.LocaleSettings;
import com.jalnedor.common.Foundation;

/**
 * Class representing a 3-components version (X.Y.Z).
 * <p>Version can be specified using {@link #Version(int, int, int)}, parsed from string using {@link #Version(String)} or built from a packed value using {@link #Version(int)}.
 * <p>Packed values represent versions as 1 Integer, using one byte per component, in big-endian order ( 00|07|128 = 0.7.128).
 * Since this is done using signed values, major number should range from 0 to 32767, minor/patch from 0 to 255.
 */
public class Version {
	/**
	 * Shared with Foundation, so version warnings go to the application-wide log.
	 */
	protected static final Logger LOGGER = Foundation.LOG;
	
	protected static Version current;
	static {
		try {
			current = Version.read(new File(Version.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (final Exception e) {
			current = new Version(1, 7, 0);
			LOGGER.warn("Could not read version from jar, defaults to " + current);
		}
	}

	String label;

	private int patch, major, minor;
	private String versionString; // optional

	// construction
	/**
	 * Create a 3-digit version (X.Y.Z) without label
	 * @see #Version(int, int, int, String)
	 */
	public Version(final int maj, final int min, final int pat) {
		this(maj, min, pat, null);
	}

	/**
	 * Create a 3-digit version (X.Y.Z) with optional label (ex: Alpha, Rc-1...).
	 * @param maj major digit (up to 32767)
	 * @param min minor digit (up to 255)
	 * @param pat patch digit (up to 255)
	 * @param lab optional label
	 * @throws IllegalArgumentException if version numbers are out of
	 *             range
	 */
	public Version(final int maj, final int min, final int pat, final String lab) {
		// These limits keep pack() lossless: minor and patch fit one byte each, and major stays
		// below the sign bit, so packed values are never negative.
		if (maj > Short.MAX_VALUE || min > 255 || pat > 255) {
			throw new IllegalArgumentException("Unsupported version value");
		}
		major = maj;
		minor = min;
		patch = pat;
		label = lab;
	}

	/** Parse version from a 3-digit version format (X.Y.Z) */
	public Version(final String s) {
		parse(s);
	}

	/**
	 * Build version from packed int.
	 * @see #pack()
	 */
	public Version(int packedVersion) {
		unpack(packedVersion);
	}

	public static Version getCurrent() {
		return current;
	}

	/** Serialize to a 4-bytes array, using big-endian order */
	public byte[] toBytes() {
		// Example: 1.7.0 packs to 67328 and serializes as {0x00, 0x01, 0x07, 0x00}.
		final int packed = this.pack();

		// to big-endian
		final byte[] bigEndian = new byte[4];
		bigEndian[0] = (byte) ((packed >>> 24) & 0xFF);
		bigEndian[1] = (byte) ((packed >>> 16) & 0xFF);
		bigEndian[2] = (byte) ((packed >>> 8) & 0xFF);
		bigEndian[3] = (byte) ((packed >>> 0) & 0xFF);

		return bigEndian;
	}

	/** Deserialize from a 4-bytes array, assuming big-endian order */
	public static Version fromBytes(final byte[] bytes) {
		// Masking with 0xFF stops negative bytes from sign-extending. The array needs at least
		// four bytes. A first byte of 0x80 or more gives a negative value, which unpack rejects.
		final int value = ((bytes[0] & 0xFF) << 24)
				+ ((bytes[1] & 0xFF) << 16)
				+ ((bytes[2] & 0xFF) << 8)
				+ ((bytes[3] & 0xFF) << 0);
		return new Version(value);
	}

	// basics
	public int getPatch() {
		return patch;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	/**
	 * Optional label
	 */
	public String getLabel() {
		return label;
	}

	private void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * Textual description of version. The version string is preferred if available, over components-based string. Label
	 * is included.
	 * @see #format(boolean, boolean)
	 */
	public String describe() {
		return format(true, true);
	}

	private void setVersionString(final String value) {
		versionString = value;
	}

	// conditional
	/**
	 * Return true if this instance represents an "older" version than the one provided.<br>
	 */
	public boolean isOlderThan(final Version other) {
		if (other == null) {
			return false;
		}
		// Comparing packed ints orders by major, then minor, then patch, because each component
		// has its own bits. Labels and version strings are ignored.
		return pack() < other.pack();
	}

	/**
	 * Return true if this instance represents a version not older than the one provided.<br>
	 */
	public boolean isAtLeast(final Version other) {
		// A null argument counts as satisfied here but returns false in isOlderThan and
		// isNewerThan.
		if (other == null) {
			return true;
		}
		return pack() >= other.pack();
	}

	/**
	 * Return true if this instance represents a "newer" version than the one provided.<br>
	 */
	public boolean isNewerThan(final Version other) {
		if (other == null) {
			return false;
		}
		return pack() > other.pack();
	}

	// pack in int
	public void unpack(int packedValue) {
		if (packedValue < 0) {
			throw new IllegalArgumentException("Packed version must be a positive integer");
		}
		// The 0x7FFF mask keeps major within 0..32767, matching the constructor's range.
		major = (packedValue & 0x7FFF0000) >> 16;
		minor = (packedValue & 0xFF00) >> 8;
		patch = packedValue & 0xFF;
	}

	public int pack() {
		// Example: 1.7.0 gives (1 << 16) | (7 << 8) | 0 = 67328.
		return (((int) major) << 16) | (((int) minor) << 8) | ((int) patch);
	}

	// parse
	private void parse(final String string) {
		// Split takes a regex, so the dot is escaped. A bare "." would match every character.
		final String semverRegex = "\\.";
		final String[] components = string.split(semverRegex);
		// "1.7" is accepted and patch stays 0. An empty string splits into one component and is
		// rejected.
		if (components.length < 2 || components.length > 3) {
			throw new IllegalArgumentException("invalid version string (invalid components count): " + string);
		}
		try {
			major = Integer.parseInt(components[0]);
			minor = Integer.parseInt(components[1]);
			if (components.length > 2) {
				patch = Integer.parseInt(components[2]);
			}
			// This IllegalArgumentException is not caught below, because the catch only matches
			// NumberFormatException.
			if (major > Short.MAX_VALUE || minor > 255 || patch > 255) {
				throw new IllegalArgumentException("invalid version string (version out of range): " + string);
			}
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("invalid version string (invalid format): " + string, e);
		}
	}

	// format
	/**
	 * Textual representation of this version, in a 3 components format (X.Y.Z), built from the components. Label is
	 * included.
	 */
	@Override
	public String toString() {
		return format(false, true);
	}

	/**
	 * Format version to a String, controlling numeric or textual format (X.Y.Z) and label inclusion.
	 * @param preferNumeric if true, and a versionString is available, then versionString is used instead of the
	 *            components. If false, components-based format is returned anyway.
	 * @param includeLabel if true, and a label exists (see {@link #getLabel()}) it will be included between parenthesis,
	 *            after the textual version.
	 */
	public String format(boolean preferNumeric, boolean includeLabel) {
		final StringBuilder builder = new StringBuilder();
		// When preferNumeric is true and a manifest version string is set, that string replaces
		// the components. Components go through LocaleSettings.format.
		if (!preferNumeric || versionString == null) {
			builder.append(LocaleSettings.format(Integer.valueOf(major)))
					.append('.')
					.append(LocaleSettings.format(Integer.valueOf(minor)))
					.append('.')
					.append(LocaleSettings.format(Integer.valueOf(patch)));
		} else {
			builder.append(versionString);
		}
		// An empty label is treated like no label.
		if (includeLabel && label != null && label.length() > 0) {
			builder.append(" (").append(label).append(')');
		}
		return builder.toString();
	}

	// loading
	public static Version read(final File file) throws IOException {
		try (JarFile jarFile = new JarFile(file)) {
			return readFromJar(jarFile);
		}
	}

	public static Version readFromJar(final JarFile jarFile) throws IOException {
		Version result = null;
		final Manifest manifest = jarFile.getManifest();
		final Attributes mainAtts = manifest.getMainAttributes();

		// Returns null when the manifest has no Version entry. Build supplies the label and
		// X-VersionString the display string.
		final String manifestVersion = mainAtts.getValue("Version");
		if (manifestVersion != null) {
			try {
				result = new Version(manifestVersion);
				final String label = mainAtts.getValue("Build");
				if (label != null && label.length() > 0) {
					result.setLabel(label);
				}
				final String versionString = mainAtts.getValue("X-VersionString");
				if (versionString != null) {
					result.setVersionString(versionString);
				}
			} catch (final IllegalArgumentException e) {
				// Parse failures are reported as IOException, so callers handle a single failure
				// type.
				throw IoUtils.createIOException("invalid version format in jar file: " + jarFile, e);
			}
		}
		return result;
	}
} // END CLASS
