/*
 * Static helpers for stream and file I/O. They open readers and writers in UTF-8 or a caller's
 * charset, read whole streams and files into byte arrays or strings, and copy files through
 * channels. They also encode big-endian ints and shorts, search and replace byte patterns, and
 * frame data as HTTP/1.1 chunked transfer encoding. The stream-reading overloads all go through
 * copy, while the File overloads size one array from the file length and fill it through a
 * FileChannel. replace builds on indexOf to find each match. copyFile and readBytes(File) close
 * their files in finally blocks, and readString closes its reader after a full read; streams
 * passed in or returned stay open.
 */
package com.b.util;

import com.ralmelix.exception.FormattedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class IoUtils {
	
	/**
	 * CRLF pair written after each chunk-size line, after each chunk's data, and twice at the end
	 * of toChunked output.
	 */
	public final static byte[] lineSeparator = { '\r', '\n' };
	
	private IoUtils() {}
	
	public static BufferedReader openReader(File in, String charsetName) throws FileNotFoundException {
		return openReader(in, Charset.forName(charsetName));
	}
	
	public static BufferedReader openReader(File in, Charset charset) throws FileNotFoundException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(in), charset));
	}
	
	public static BufferedWriter openWriter(File out, boolean append, String charsetName) throws FileNotFoundException {
		return openWriter(out, append, Charset.forName(charsetName));
	}
	
	public static BufferedWriter openWriter(File out, boolean append, Charset charset) throws FileNotFoundException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out, append), charset));
	}
	
	public static BufferedReader openReader(File f) throws FileNotFoundException {
		return openReader(new FileInputStream(f));
	}
	
	public static BufferedReader openReader(InputStream in) {
		// The cast holds because newReader adds a BufferedReader when its flag is true; decoding
		// here is always UTF-8, unlike the Charset overloads.
		return (BufferedReader)newReader(in, true);
	}
	
	public static Reader newReader(InputStream in, boolean useBufferedReader) {
		Reader r = new InputStreamReader(in, StringUtils.getUtf8Charset());
		if (useBufferedReader)
			r = new BufferedReader(r);
		return r;
	}
	
	public static BufferedWriter openWriter(File f, boolean append) throws FileNotFoundException {
		return (BufferedWriter)newWriter(new FileOutputStream(f, append), true);
	}
	
	public static BufferedWriter newWriter(OutputStream out) {
		return (BufferedWriter)newWriter(out, true);
	}
	
	public static Writer newWriter(OutputStream out, boolean useBufferedWriter) {
		Writer w = new OutputStreamWriter(out, StringUtils.getUtf8Charset());
		if (useBufferedWriter)
			w = new BufferedWriter(w);
		return w;
	}
	
	public static byte[] readBytes(InputStream in) throws IOException {
		return readBytes(in, false);
	}
	
	public static byte[] readBytes(InputStream in, boolean nullTerminate) throws IOException {
		return readBytes(in, nullTerminate, Integer.MAX_VALUE);
	}
	
	/**
	 * @param maxLength <= 0 = no max length
	 */
	public static byte[] readBytes(InputStream in, boolean nullTerminate, int maxLength) throws IOException {
		// The input stream is left open, and the whole content up to the cap is held in memory.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out, nullTerminate, maxLength);
		return out.toByteArray();
	}
	
	public static int copy(InputStream in, OutputStream out) throws IOException {
		return copy(in, out, false);
	}
	
	public static int copy(InputStream in, OutputStream out, boolean addTerminatingByte) throws IOException {
		return copy(in, out, addTerminatingByte, Integer.MAX_VALUE);
	}
	
	public static int copy(InputStream in, OutputStream out, boolean addTerminatingByte, int maxRead) throws IOException {
		int read = 0;
		// Non-positive caps mean unlimited. The first request is min(maxRead, 4096), so maxRead 10
		// asks for only 10 bytes and never consumes past the cap.
		maxRead = (maxRead > 0) ? maxRead : Integer.MAX_VALUE;
		byte[] buffer = new byte[4096];
		int length = (maxRead < (int)buffer.length) ? maxRead : (int)buffer.length;
		int n = 0;
		// The cap is checked before each read, so the loop ends at end of stream (read returns -1)
		// or once exactly maxRead bytes have been copied.
		while ((read < maxRead) && (n = in.read(buffer, 0, length)) >= 0) {
			read += n;
			out.write(buffer, 0, n);
			// Shrinks the next request to what is left under the cap: with maxRead 5000, after
			// 4096 bytes the next read asks for 904.
			length = maxRead - read;
			length = (length < (int)buffer.length) ? length : (int)buffer.length;
		}
		// The zero byte is written even for an empty stream and is counted, so the result is bytes
		// copied plus one.
		if (addTerminatingByte) {
			out.write(0);
			read++;
		}
		
		return read;
	}

	public static File toFile(URL url) {
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new FormattedException("invalid url", e);
		}
	}
	
	public static void copyFile(File srcFile, File dstFile) throws IOException {
		copyFile(srcFile, dstFile, false);
	}
	
	public static void copyFile(File srcFile, File dstFile, boolean append) throws IOException{
		FileInputStream inCh = new FileInputStream(srcFile);

		try {
			FileOutputStream outCh = new FileOutputStream(dstFile, append);
			try {
				// Writing starts at the destination's current size, which is 0 after a truncating
				// open and the old length when appending, and asks for srcFile.length() bytes.
				outCh.getChannel().transferFrom(inCh.getChannel(), outCh.getChannel().size(), srcFile.length());
				outCh.flush();
			} finally {
				outCh.close();
			}
			// Done after the output is closed, so the destination ends up with the source's
			// modification time.
			dstFile.setLastModified(srcFile.lastModified());
		} finally {
			inCh.close();
		}
	}
	
	public static byte[] readBytes(File file) throws IOException {
		return readBytes(file, false);
	}
	
	public static byte[] readBytes(File file, boolean nullTerminate) throws IOException {
		// A maxRead of 0 means no cap in the File overloads.
		return readBytes(file, nullTerminate, 0);
	}
	
	public static byte[] readBytes(File file, boolean nullTerminate, int maxRead) throws IOException {
		// The whole content, plus an optional terminator, must fit in one int-indexed array, so
		// files of Integer.MAX_VALUE bytes or more are refused.
		if (file.length() >= Integer.MAX_VALUE)
			throw new IOException("File too big to be copied in memory");

		FileInputStream f = new FileInputStream(file);
		try {
			int totalRead = 0;
			int fileSize = (int)file.length();
			// A positive maxRead below the file size truncates: a 10000-byte file with maxRead 100
			// yields 100 bytes, or 101 with the terminator.
			if (maxRead > 0 && maxRead < fileSize)
				fileSize = maxRead;
			byte[] bytes = new byte[fileSize + (nullTerminate ? 1 : 0)];
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			// The limit keeps channel reads out of the extra terminator slot.
			if (nullTerminate)
				buffer.limit(fileSize);
			FileChannel inChannel = f.getChannel();
			
			// FileChannel.read may return fewer bytes than remain, hence the loop; a 0 or -1
			// result before fileSize is reached fails the call.
			while(totalRead < fileSize) {
				int r = inChannel.read(buffer);
				if (r <= 0)
					throw new IOException("Unexpected end of stream");
				totalRead += r;
			}
			if (nullTerminate)
				bytes[fileSize] = 0;

			return bytes;
		} finally {
			f.close();
		}	
	}
	
	/**
	 * Read the full content of the file with the specified encoding and return the whole file as a single string.
	 */
	public static String readString(File file, String parserEncoding) throws IOException {
		Charset c = Charset.forName(parserEncoding);
		return readString(file, c);
	}
	
	public static String readString(File file, Charset c) throws IOException {
		// Decodes with the given charset, appending 4096-char blocks until read returns -1.
		BufferedReader r = openReader(file, c);
		char[] buffer = new char[4096];
		StringBuilder str = new StringBuilder();
		
		int read;
		while ((read = r.read(buffer)) >= 0) {
			str.append(buffer, 0, read);
		}
		r.close();
		return str.toString();
	}
	
	/**
	 * Unsigned big-endian 16-bit value: bytes 0x12 0x34 give 0x1234. ORing the reads is negative
	 * only if either returned -1 at end of stream.
	 */
	public static int readShort(InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException("not enough data to read an short");
		return ((ch1 << 8) + (ch2 << 0));
	}
	
	/**
	 * Inverse of writeInt: bytes 0x00 0x00 0x01 0x02 give 258, and a first byte of 0x80 or more
	 * yields a negative int.
	 */
	public static int readInt(InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException("not enough data to read an int");
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}
	
	/**
	 * Most significant byte first, so writeInt(out, 258) emits 0x00 0x00 0x01 0x02.
	 */
	public static void writeInt(OutputStream out, int val) throws IOException {
		out.write((val >>> 24) & 0xff);
		out.write((val >>> 16) & 0xff);
		out.write((val >>>  8) & 0xff);
		out.write((val >>>  0) & 0xff);
	}

	public static int indexOf(byte[] buffer, byte[] pattern, int pos) {
		return indexOf(buffer, pattern, pos, buffer.length - pos);
	}
	
	/**
	 * Look for a given byte array in another byte array.
	 * @param buffer Buffer where to look
	 * @return the index of the first match, or -1 if not found
	 */
	public static int indexOf(byte[] buffer, byte[] pattern, int pos, int len) {
		// An empty pattern or a non-positive len returns -1 rather than matching at pos.
		if (pattern.length > 0 && len > 0) {
			int patLen =  pattern.length;
			// Last start where the whole pattern still fits in [pos, pos+len): pos 0, len 10 and a
			// 3-byte pattern give end 7.
			int end = pos + len - patLen;
			
		    for (int i = pos; i <= end; i++) {
		    	int j = 0;
		    	while (j < patLen && pattern[j] == buffer[i + j])
		    		j++;
		    	if (j == patLen)
		    		return i;
		    }
		}
	    return -1;
	} 			
	
	public static byte[] replace(byte in[], byte what[], byte with[], int pos) {
		return replace(in, what, with, pos, in.length - pos);
	}
	
	/**
	 * Replace every occurence of a given array in another byte array.
	 * @param in Buffer where to look
	 */
	public static byte[] replace(byte in[], byte what[], byte with[], int pos, int len) {
		byte[] out = in;
		
		// Null arguments, and inputs with no match, return the very same array instead of a copy.
		if (in == null || what == null || with == null)
			return in;
		
		try {
			int a = indexOf(in, what, pos, len);
			if (a >= 0) {
				int end = pos + len - what.length;
				ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(in.length);
				
				// Only bytes from pos onward are written, so anything before pos is absent from
				// the result.
				outBuffer.write(in, pos, a - pos);
				outBuffer.write(with, 0, with.length);
	
				// Each search restarts just after the previous match, so matches never overlap:
				// replacing "aa" in "aaa" changes only the first pair.
				int b = indexOf(in, what, a + what.length, pos + len - a - what.length);
				while (b >= 0 && b <= end) {
					outBuffer.write(in, a + what.length, b - a - what.length);
					outBuffer.write(with, 0, with.length);
					a = b;
					b = indexOf(in, what, a + what.length, pos + len - a - what.length);
				}
				
				if (b < 0)
					b = a;
				// After the last match, everything up to the end of the whole array is copied,
				// including bytes beyond pos+len.
				outBuffer.write(in, b + what.length, in.length - b - what.length);
				out = outBuffer.toByteArray();
			}
		} catch (Exception e) {
			// Any failure, such as an out-of-range pos or len, surfaces as
			// IllegalArgumentException without its cause.
			throw new IllegalArgumentException("IOUtils replace() function failed");
		}
		
		return out;
	}
	 
	public static byte[] toChunked(byte[] data, int chunkSize) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// create header
		byte[] header = Integer.toHexString(chunkSize).getBytes();
		try {
			int offset = 0;
			while (offset < data.length) {
				// Full chunks reuse the precomputed hex header; only a shorter final chunk gets
				// its own, so 10 bytes at chunkSize 4 give chunks headed 4, 4 and 2.
				int c = Math.min(chunkSize, data.length - offset);
				// header
				if (c == chunkSize)
					out.write(header);
				else
					out.write(Integer.toHexString(c).getBytes());
				out.write(lineSeparator);
				// data
				out.write(data, offset, c);
				out.write(lineSeparator);
				offset += c;
			}
			// end flag
			out.write('0');
			// The zero-size last chunk is followed by an empty line because no trailer fields are
			// sent.
			out.write(lineSeparator);
			// no trailer
			out.write(lineSeparator);
		} catch (IOException e) {}

		// Empty data yields only the terminating zero chunk and the empty line.
		return out.toByteArray();
	}
	
	public static IOException createIOException(String message, Exception cause) {
		IOException e = new IOException(message);
		// Keeps the original exception and its stack trace attached to the new IOException.
		e.initCause(cause);
		return e;
	}

}
