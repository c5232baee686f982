package com.ralmelix.util.net.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of a body sent with "Transfer-Encoding: chunked"; the chunk sizes, extensions
 * and trailer are left out. The end of the last chunk is the end of this stream.
 */
public class ChunkedInputStream extends InputStream {

	private final InputStream in;
	/** Bytes left in the current chunk; -1 before the first chunk. */
	private long remaining = -1;
	private boolean eof;

	public ChunkedInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		return n < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (eof)
			return -1;
		if (remaining <= 0) {
			if (remaining == 0)
				readLine(); // the CRLF after a chunk's data
			String line = readLine();
			int ext = line.indexOf(';');
			try {
				remaining = Long.parseLong((ext >= 0 ? line.substring(0, ext) : line).trim(), 16);
			} catch (NumberFormatException e) {
				throw new IOException("Bad chunk size \"" + line + "\"");
			}
			if (remaining == 0) {
				// skip the trailer up to its empty line
				while (readLine().length() > 0) {
				}
				eof = true;
				return -1;
			}
		}
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n < 0)
			throw new EOFException("Chunked body ended before its last chunk");
		remaining -= n;
		return n;
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r')
				line.write(c);
		}
		if (c < 0 && line.size() == 0)
			throw new EOFException("Chunked body ended before its last chunk");
		return line.toString("ISO-8859-1");
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
