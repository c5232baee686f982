package com.ralmelix.io.keyed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that wraps another OutputStream and adds a key to each byte written.
 */
public class KeyedOutputStream extends OutputStream {
	
	private OutputStream stream;
	private byte key;
	
	
	/**
	 * Creates and initializes this wrapping OutputStream.
	 * 
	 * @param stream the target OutputStream to wrap with this keyed behavior.
	 * @param key the encoding key byte.
	 */
	public KeyedOutputStream(OutputStream stream, byte key) {
		this.stream = stream;
		this.key = key;
	}
	
	/* ---------------------------------------------
	 *          OutputStream Overrides
	 * --------------------------------------------- */
	
	@Override
	public void write(int b) throws IOException {
		stream.write(b + key);
	}
	
	@Override
	public void write(byte[] buff) throws IOException {
		write(buff, 0, buff.length);
	}
	
	@Override
	public void write(byte[] buff, int off, int len) throws IOException {
		if(off + len > buff.length) {
			throw new IndexOutOfBoundsException("invalid offset and length");
		}
		for(int i=off; i < off + len; i++) {
			 write(buff[i]); // we can't rely on stream.write(buff, off, len) because we need to apply key
		}
	}
	
	@Override
	public void flush() throws IOException {
		stream.flush();
	}
	
	@Override
	public void close() throws IOException {
		stream.close();
	}
}
