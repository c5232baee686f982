/*
 * Loads a simple key=value text format into a map. Empty lines and lines starting with '#' or '!'
 * are skipped. Every other line must contain '=' or the whole load fails. There are no line
 * continuations and no ':' separator, and a repeated key keeps its last value. The nested factory
 * opens "<name>.properties" ("localized" when the name is null) through a ResourcePath. On a
 * missing or malformed file it returns null, logging the malformed case.
 */
package com.jalnedor.resources;

import app.annotation.NonNull;
import com.jalnedor.common.Foundation;
import com.b.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class PropertiesProvider {

	protected static final Logger LOG = Foundation.LOG;

	private final Map<String, String> entries = new HashMap<String, String>();

	public static final String LOCALIZED_DIR = "localized";

	public static final String PROPERTIES_EXT = "properties";

	PropertiesProvider(InputStream stream) throws IOException {
		// Defaults to UTF-8, unlike Properties.load(InputStream), which reads ISO-8859-1.
		this(stream, Charset.forName("UTF-8"));
	}

	PropertiesProvider(InputStream stream, Charset charset) throws IOException {
		load(stream, charset);
	}

	public String get(String key) {
		return entries.get(key);
	}

	/**
	 * Returns the live map, so changes made by a caller show in later get calls.
	 */
	public Map<String, String> getEntries() {
		return entries;
	}

	private void load(InputStream stream, Charset charset) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(stream,
				charset));

		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() > 0) {
				// Check for commentary
				switch (line.charAt(0)) {
				case '#':
				case '!':
					break;
				default:
					parseLine(line);
				}
			}
		}

	}

	private void parseLine(String line) throws IOException {
		String key, value;

		final int equals = line.indexOf('=');
		// "equals > 0" also rejects a line that starts with '=', which would have an empty key.
		// Example: "title =  Hello" gives the key "title" and the value "Hello"; trailing spaces
		// in a value are kept.
		if (equals > 0) {
			key = line.substring(0, equals).trim();

			// Parse out the value
			int valueStart = equals + 1;
			while (valueStart < line.length()
					&& Character.isWhitespace(line.charAt(valueStart))) {
				valueStart++;
			}

			if (valueStart < line.length()) {
				// Only the value is unescaped; the key is used as written.
				value = StringUtils.unescape(line.substring(valueStart));
			} else {
				value = "";
			}

			// Add property
			entries.put(key, value);
		} else {
			throw new IOException("Illegal entry. Character '='"
					+ " not found: " + line);
		}
	}

	static class PropertiesProviderFactory implements ResourceFactory<PropertiesProvider> {

		@Override
		public String normalize(String name) {
			// A null name maps to "localized", which is how ResourceManager's null-keyed string
			// lookup loads localized.properties.
			return name != null ? name : LOCALIZED_DIR;
		}
		
		@Override
		public PropertiesProvider create(String name, @NonNull ResourcePath path) {
			PropertiesProvider provider = null;
			
			InputStream stream = path.getResourceAsStream(normalize(name) + "." + PROPERTIES_EXT);
			if (stream != null) {
				try {
					try {
						provider = new PropertiesProvider(stream);
					} finally {
						// The stream is closed even if parsing throws; a failure here or in
						// parsing is logged and yields null.
						stream.close();
					}
				} catch (IOException e) {
					LOG.error("failed to create provider: " + name, e);
				}
			}
			
			return provider;
		}
		
	}
	
}
