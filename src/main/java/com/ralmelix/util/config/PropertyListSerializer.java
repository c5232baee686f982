package com.ralmelix.util.config;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes property lists (XML, binary or ASCII on reading; XML on writing). Dictionaries
 * become a Map, arrays a List, and the other values String, Integer/Long, Double, Boolean, Date or
 * byte[].
 */
public final class PropertyListSerializer {

	private PropertyListSerializer() {
	}

	public static Object read(InputStream input) throws IOException {
		try {
			return toJava(PropertyListParser.parse(input));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Invalid property list", e);
		}
	}

	public static void write(OutputStream output, Object value) throws IOException {
		PropertyListParser.saveAsXML(NSObject.fromJavaObject(value), output);
	}

	private static Object toJava(NSObject object) {
		if (object instanceof NSDictionary) {
			Map<String, Object> map = new HashMap<>();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
				map.put(entry.getKey(), toJava(entry.getValue()));
			}
			return map;
		}
		if (object instanceof NSArray) {
			List<Object> list = new ArrayList<>();
			for (NSObject item : ((NSArray) object).getArray()) {
				list.add(toJava(item));
			}
			return list;
		}
		return object == null ? null : object.toJavaObject();
	}
}
