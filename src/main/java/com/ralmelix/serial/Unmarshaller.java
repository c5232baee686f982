/*
 * Reads the tagged binary format that Marshaller writes: a type tag byte, then a big-endian
 * payload read through DataInputStream. readRawObject dispatches on the tag and recurses into
 * collections, arrays and maps. For a network object, it looks up the registered class by id,
 * creates an instance and lets it read its own fields through this same Unmarshaller. The typed
 * readers for reference types check the tag first and return null when it is TYPE_NULL.
 * Collections always come back as ArrayList and maps as HashMap, and negative collection, array
 * and map lengths are rejected.
 */
package com.ralmelix.serial;

import com.ralmelix.exception.FormattedException;
import com.b.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Unmarshaller<T> {
	
	private final DataInputStream stream;

	/**
	 * The chunk size caps the up-front allocation, so a large length prefix only costs memory as
	 * bytes actually arrive.
	 */
	private static final int READ_CHUNK_SIZE = 8192;

	/**
	 * Array component types that Class.forName cannot find by name: the primitive types whose
	 * elements Marshaller.writeObject writes.
	 */
	private static final Map<String, Class<?>> PRIMITIVE_TYPES = new HashMap<>();
	static {
		// Class.forName has no entry for primitive names such as "int", so these names are
		// resolved from this map first.
		for (Class<?> type : new Class<?>[] {int.class, long.class, float.class, double.class, boolean.class}) {
			PRIMITIVE_TYPES.put(type.getName(), type);
		}
	}

		
	public Unmarshaller(byte[] input) {
		this(input, 0, input.length);
	}
	
	public Unmarshaller(byte[] input, int offset, int length) {
		this(new ByteArrayInputStream(input, offset, length));
	}
	
	public Unmarshaller(InputStream input) {
		// An existing DataInputStream is reused rather than wrapped a second time.
		if(input instanceof DataInputStream) {
			stream = (DataInputStream) input;
		} else {
			stream = new DataInputStream(input);
		}
	}

	
	private int readTag() throws IOException {
		// Returns -1 at end of stream, which readRawObject turns into an EOFException.
		return stream.read();
	}
	
	private boolean expectTag(int tag, String msg) throws IOException {
		// A TYPE_NULL tag returns false so callers can yield null. Any other mismatch, including
		// end of stream, throws.
		int b = readTag();
		if(b == Marshaller.TYPE_NULL) {
			return false;
		} else if(b != tag) {
			throw new IOException("Invalid " + msg + " value");
		}
		return true;
	}
	
	private int readRawInt() throws IOException {
		return stream.readInt();
	}
	
	private long readRawLong() throws IOException {
		return stream.readLong();
	}
	
	private double readRawDouble() throws IOException {
		return stream.readDouble();
	}
	
	private float readRawFloat() throws IOException {
		return stream.readFloat();
	}
	
	/**
	 * Reads exactly length bytes, growing the buffer only as data actually arrives.
	 */
	private byte[] readLengthPrefixedBytes(int length) throws IOException {
		// For example, a length of 20000 uses 8192-byte chunks and reads 8192, 8192, then 3616
		// bytes. A length of 0 skips the loop and returns an empty array. readFully throws
		// EOFException if the stream ends early.
		int chunkSize = Math.min(length, READ_CHUNK_SIZE);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while(remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			stream.readFully(chunk, 0, n);
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}
	
	private String readRawString() throws IOException {
		String ret = null;
		int length = stream.readInt();			
		// A zero or negative length yields an empty string without reading a payload, matching the
		// writer's zero-length case.
		if(length > 0) {
			byte[] bytes = readLengthPrefixedBytes(length);
			ret = new String(bytes, "UTF-8");
		} else {
			ret = "";
		}		
		return ret;
	}
	
	private Date readRawDate() throws IOException {
		Date ret = null;
		long time = stream.readLong();
		ret = new Date(time);
		return ret;
	}
	
	private byte[] readRawBytes() throws IOException {
		byte[] data = null;	
		int length = stream.readInt();			
		// A negative length yields null, while zero yields an empty array.
		if(length >= 0) {
			data = readLengthPrefixedBytes(length);
		}		
		return data;
	}
	
	private List<Object> readRawCollection() throws IOException {
		int length = readRawInt();
		if(length < 0) {
			throw new IOException("Invalid collection length: " + length);
		}
		// The list grows as elements are read instead of being presized from the length read from
		// the stream.
		List<Object> list = new ArrayList<>();
		for(int i = 0; i < length; i++) {
			list.add(readRawObject());
		}
		return list;
	}
	
	private Object readRawArray() throws IOException {
		String typeName = readString();
		try {
			Class<?> componentType = PRIMITIVE_TYPES.containsKey(typeName) ? PRIMITIVE_TYPES.get(typeName) : Class.forName(typeName);
			int length = readRawInt();
			if(length < 0) {
				throw new IOException("Invalid array length: " + length);
			}
			// Elements are gathered first and then copied. Array.set unboxes them into primitive
			// arrays, so "int" with element 7 becomes int[]{7}, and an element that does not fit
			// the component type makes Array.set throw.
			List<Object> elements = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				elements.add(readRawObject());
			}
			Object array = Array.newInstance(componentType, elements.size());
			for (int i = 0; i < elements.size(); i++) {
				Array.set(array, i, elements.get(i));
			}
			return array;
		} catch (ClassNotFoundException e) {
			throw new FormattedException("Could not find array component type \"" + typeName + "\"");
		}
	}
	
	private Map<Object,Object> readRawMap() throws IOException {
		int length = readRawInt();
		if(length < 0) {
			throw new IOException("Invalid map length: " + length);
		}
		// If the stream holds the same key twice, the later value replaces the earlier one.
		Map<Object,Object> map = new HashMap<>();
		for(int i = 0; i < length; i++) {
			Object key = readRawObject();
			Object val = readRawObject();			
			map.put(key, val);
		}
		return map;
	}
	
	private NetworkSerializable readRawNetworkObject() throws IOException {
		int id = readRawInt();
		Class<? extends NetworkSerializable> clazz = TypeRegistry.getClassById(id);
		// An unknown id is rejected before any instance is created.
		if(clazz == null) {
			throw new IOException("Unknown object type: " + id);
		}
		try {
			// Class.newInstance needs a no-argument constructor accessible from here.
			NetworkSerializable networkObject = clazz.newInstance();
			// readFrom must consume fields in the same order that writeTo wrote them.
			networkObject.readFrom(this);
			return networkObject;
		} catch (InstantiationException e) {
			throw new FormattedException("Error while unmarshalling instance of " + clazz, e);
		} catch (IllegalAccessException e) {
			throw new FormattedException("Error while unmarshalling instance of " + clazz, e);
		}
	}
	
	public T readObject() throws IOException {
		try {
			@SuppressWarnings("unchecked")
			T t = (T) readRawObject();
			return t;
		} catch(ClassCastException ex) {
			throw IoUtils.createIOException("Unexpected object type.", ex);
		}
	}
	
	/**
	 * Reads the next tagged value of any type.
	 */
	protected Object readRawObject() throws IOException {
		int tag = readTag();
		switch(tag) {
		// -1 means the stream ended where a tag was expected, which is reported separately from a
		// corrupt tag.
		case -1:
			throw new EOFException("Reached end of stream");
		case Marshaller.TYPE_NULL:
			return null;
		case Marshaller.TYPE_TRUE:
			return true;
		case Marshaller.TYPE_FALSE:
			return false;
		case Marshaller.TYPE_INTEGER:
			return readRawInt();
		case Marshaller.TYPE_LONG:
			return readRawLong();
		case Marshaller.TYPE_DOUBLE:
			return readRawDouble();
		case Marshaller.TYPE_FLOAT:
			return readRawFloat();
		case Marshaller.TYPE_DATE:
			return readRawDate();
		case Marshaller.TYPE_STRING:
			return readRawString(); 		
		case Marshaller.TYPE_BYTES:
			return readRawBytes();			
		case Marshaller.TYPE_COLLECTION:			
			return readRawCollection();
		case Marshaller.TYPE_ARRAY:
			return readRawArray();
		case Marshaller.TYPE_MAP:
			return readRawMap();
		case Marshaller.TYPE_NETWORK_OBJECT:
			return readRawNetworkObject();			
		}
		// The tag is cast to char so the message shows the tag character.
		throw new IOException("Invalid stream object type: " + (char) tag);
	}
	
	public int readInt() throws IOException {
		expectTag(Marshaller.TYPE_INTEGER, "integer");
		return readRawInt();
	}
	
	public boolean readBoolean() throws IOException {
		boolean flag = false;
		// The value lives in the tag itself, so expectTag is not used here, and a null tag is
		// rejected like any other.
		int tag = readTag();
		if(tag == Marshaller.TYPE_TRUE) {
			flag = true;			
		} else if(tag != Marshaller.TYPE_FALSE) {
			throw new IOException("Invalid Boolean type");
		}
		return flag;
	}
	
	public double readDouble() throws IOException {
		expectTag(Marshaller.TYPE_DOUBLE, "double");
		double value = readRawDouble();
		return value;
	}
	
	public String readString() throws IOException {
		// Returns null when the tag is TYPE_NULL; the same pattern applies to the other typed
		// readers below.
		return expectTag(Marshaller.TYPE_STRING, "String") ? readRawString() : null;
	}
	
	public Date readDate() throws IOException {
		return expectTag(Marshaller.TYPE_DATE, "Date") ? readRawDate() : null;
	}
	
	public byte[] readBytes() throws IOException {
		return expectTag(Marshaller.TYPE_BYTES, "Raw data") ? readRawBytes() : null;
	}
	
	public List<?> readCollection() throws IOException {
		return expectTag(Marshaller.TYPE_COLLECTION, "Collection") ? readRawCollection() : null;
	}
	
	public Object readArray() throws IOException {
		return expectTag(Marshaller.TYPE_ARRAY, "Array") ? readRawArray() : null;
	}
	
	
	public Map<?,?> readMap() throws IOException {

		return expectTag(Marshaller.TYPE_MAP, "Map") ? readRawMap() : null;
	}
	
	public NetworkSerializable readNetworkObject() throws IOException {
		return expectTag(Marshaller.TYPE_NETWORK_OBJECT, "Network Object") ? readRawNetworkObject() : null;
	}
}
