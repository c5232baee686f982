package com.ralmelix.io.keyed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that wraps another InputStream and subtracts a key from each byte read.
 */
public class KeyedInputStream extends InputStream {
	
	private InputStream stream;
	
	private byte key;
	
	
	/**
	 * Creates and initializes this wrapping InputStream.
	 * 
	 * @param stream the target InputStream to wrap with this keyed behavior.
	 * @param key the encoding key byte.
	 */
	public KeyedInputStream(InputStream stream, byte key) {
		this.stream = stream;
		this.key = key;
	}
	
	
	/**
	 * Converts an int that could be a negative byte into an unsigned positive byte representation.
	 * @param b input byte to convert.
	 * @return the absolute (positive) form.
	 */
	public static int toUnsignedByte(final int b) {
		final int ret = b % 256;
		return ret < 0 ? 256 + ret : ret;
	}
	
	/* ---------------------------------------------
	 *          InputStream Overrides
	 * --------------------------------------------- */
	
	@Override
	public int read() throws IOException {
		final int ret = stream.read();
		return ret == -1 ? -1 : toUnsignedByte(ret - key);
	}
	
	@Override
	public int read(byte[] buff) throws IOException {
		return read(buff, 0, buff.length);
	}
	
	@Override
	public int read(byte[] buff, int off, int len) throws IOException {
		if(off + len > buff.length) {
			throw new IndexOutOfBoundsException("invalid offset and length");
		}
		for(int i=0; i < len; i++) {
			final int ret = stream.read(); // we can't rely on stream.read(buff, off, len) because we need to apply key
			if(ret == -1) {
				return i > 0 ? i : -1; // bytes read so far, or -1 at end of stream
			}
			buff[off + i] = (byte) (ret - key);
		}
		return len;
	}
}
