/*
 * Writes values in a tagged binary format: each value is a one-byte type tag followed by its
 * payload, written through DataOutputStream, so numbers and length prefixes are big-endian.
 * writeObject dispatches on the runtime type and recurses into collections, arrays and maps.
 * NetworkSerializable objects write their own fields back through this same Marshaller.
 * Unmarshaller decodes the same tags and payload layouts, so any change here must be mirrored
 * there. The only construction path is serialize, which writes one object and then flushes.
 */
package com.ralmelix.serial;

import com.b.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class Marshaller {
	
	/**
	 * These characters are the wire tags. Changing one makes existing data unreadable by
	 * Unmarshaller.
	 */
	public static final char TYPE_NETWORK_OBJECT = 'O';
	public static final char TYPE_STRING = 'S';
	public static final char TYPE_DATE = 'T';
	public static final char TYPE_BYTES = 'R';
	public static final char TYPE_ARRAY = 'A';
	public static final char TYPE_COLLECTION = 'C';
	public static final char TYPE_MAP = 'M';
	public static final char TYPE_INTEGER = 'I';
	public static final char TYPE_LONG = 'L';
	public static final char TYPE_FLOAT = 'F';
	public static final char TYPE_DOUBLE = 'D';
	public static final char TYPE_NULL = '0';
	public static final char TYPE_TRUE = 'Y';
	public static final char TYPE_FALSE = 'N';
	
	private DataOutputStream out;
	

	private Marshaller(OutputStream output) {
		// An existing DataOutputStream is reused rather than wrapped a second time.
		if(output instanceof DataOutputStream) {
			out = (DataOutputStream) output;
		} else {
			out = new DataOutputStream(output);
		}
	}	
	
	// STATIC METHODS
	
	public static void serialize(OutputStream output, Object obj) throws IOException {
		Marshaller marshaller = new Marshaller(output);
		marshaller.writeObject(obj);
		// Flushing pushes buffered bytes through to the caller's stream. The stream is not closed,
		// so the caller still owns it.
		marshaller.flush();
	}
	
	public static byte[] toBytes(Object obj) throws IOException {
		byte[] bytes = null;
		// A null object gives a null array, not the single TYPE_NULL byte. For example, toBytes(5)
		// gives five bytes: the tag 'I', then 00 00 00 05.
		if(obj != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			serialize(out, obj);
			bytes = out.toByteArray();
		}		
		return bytes;
	}
	
	
	// INSTANCE METHODS
	
	private void writeTypeByte(int typeChar) throws IOException {
		// writeByte keeps only the low eight bits, so a tag must fit in one byte.
		assert typeChar < 256;
		out.writeByte(typeChar);
	}
	
	private void flush() throws IOException {
		out.flush();
	}
	
	public void writeNull() throws IOException {
		writeTypeByte(TYPE_NULL);
	}
	
	public void writeInt(int val) throws IOException {
		writeTypeByte(TYPE_INTEGER);
		out.writeInt(val);
	}
	
	public void writeLong(long val) throws IOException {
		writeTypeByte(TYPE_LONG);
		out.writeLong(val);
	}
	
	public void writeDouble(double val) throws IOException {
		writeTypeByte(TYPE_DOUBLE);
		out.writeDouble(val);
	}
	
	public void writeFloat(float val) throws IOException {
		writeTypeByte(TYPE_FLOAT);
		out.writeFloat(val);
	}
	
	public void writeBoolean(boolean val) throws IOException {
		// A boolean has no payload; its value is carried entirely by the tag.
		writeTypeByte(val ? TYPE_TRUE : TYPE_FALSE);
	}
	
	public void writeNetworkObject(NetworkSerializable obj) throws IOException {
		if(obj == null) {
			writeNull();
		} else {		
			int id = TypeRegistry.getId(obj.getClass());
			// The lookup is by exact class, and 0 means the class is not registered, so 0 cannot
			// serve as a real type id.
			if(id == 0) {
				throw new IOException("Object " + obj.getClass() + " not found in NetworkRegistry");
			}
			writeTypeByte(TYPE_NETWORK_OBJECT);
			out.writeInt(id);
			// The object's fields follow the tag and id, and its readFrom must read them back in
			// the same order.
			obj.writeTo(this);
		}
	}
	
	public void writeString(String str) throws IOException {
		if(str == null) {
			writeNull();
		} else {
			writeTypeByte(TYPE_STRING);			
			byte[] bytes = StringUtils.toUtf8Bytes(str);
			// The prefix is the length of the encoded bytes, not of the string. An empty string
			// writes length 0 and no payload.
			out.writeInt(bytes.length);
			if(bytes.length > 0) {
				out.write(bytes);
			}			
		}
	}
	
	public void writeDate(Date dateTime) throws IOException {
		if(dateTime == null) {
			writeNull();
		} else {
			writeTypeByte(TYPE_DATE);
			// Only milliseconds since the epoch are stored, so the date carries no time zone.
			out.writeLong(dateTime.getTime());
		}
	}
	
	public void writeBytes(byte[] data) throws IOException {
		if(data == null) {
			writeNull();
		} else {
			writeTypeByte(TYPE_BYTES);			
			out.writeInt(data.length);
			if(data.length > 0) {
				out.write(data);
			}
		}
	}
	
	public void writeCollection(Collection<?> collection) throws IOException {
		if(collection == null) {
			writeNull();
		} else {
			writeTypeByte(TYPE_COLLECTION);			
			int size = collection.size();
			// The count is written before the elements, and each element carries its own tag.
			// Unmarshaller always rebuilds the collection as a list.
			out.writeInt(size);
			for(Object object : collection) {
				writeObject(object);
			}
		}
	}


	public void writeArray(Object array) throws IOException {
		if(array == null) {
			writeNull();
		} else {
			writeTypeByte(TYPE_ARRAY);
			// The component type name lets the reader rebuild the right array type. For example,
			// int[]{7} writes 'A', the string "int", length 1, then 'I' and 7.
			writeString(array.getClass().getComponentType().getName());
			int length = Array.getLength(array);
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				// Array.get boxes primitive elements, so each one goes through writeObject like
				// any other value.
				writeObject(Array.get(array, i));
			}
		}
	}

	public void writeMap(Map<?,?> map) throws IOException {
		if(map == null) {
			writeNull();
		} else {
			writeTypeByte(TYPE_MAP);
			int size = map.size();
			out.writeInt(size);
			if(size > 0) {
				// Keys and values alternate, so the reader pairs them back up in the same order.
				for(Map.Entry<?, ?> entry : map.entrySet()) {
					writeObject(entry.getKey());
					writeObject(entry.getValue());
				}
			}
		}
	}


	/**
	 * Tries to serialize an unknown type of object
	 */
	public void writeObject(Object object) throws IOException {
		// The order of checks matters. NetworkSerializable is tested before Date, Collection and
		// Map, so such an object is written through its own writeTo. byte[] is tested before the
		// general array case, so it gets the compact TYPE_BYTES form.
		if(object == null) {
			writeNull();
		}
		else if (object instanceof String) {
			writeString((String) object);
		}
		else if (object instanceof Integer) {
			writeInt((Integer) object);
		}
		else if (object instanceof Long) {			
			writeLong((Long) object);
		}
		else if (object instanceof Float) {
			writeFloat((Float) object);
		}
		else if (object instanceof Double) {
			writeDouble((Double) object);
		}
		else if (object instanceof Boolean) {
			writeBoolean((Boolean) object);
		}
		else if(object instanceof NetworkSerializable) {
			writeNetworkObject((NetworkSerializable) object);
		}
		else if (object instanceof Date) {
			writeDate((Date) object);
		}
		else if (object instanceof byte[]) {
			writeBytes((byte[]) object);
		}
		else if (object instanceof Collection<?>) {
			writeCollection((Collection<?>) object);
		}
		else if (object.getClass().isArray()) {
			writeArray(object);
		}
		else if (object instanceof Map<?,?>) {
			writeMap((Map<?,?>) object);
		}
		else 
		{
			// An unsupported type raises IllegalArgumentException rather than IOException.
			throw new IllegalArgumentException("Must be a serializable object: " + object);
		}
	}
}
