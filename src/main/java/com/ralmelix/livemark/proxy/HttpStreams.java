package com.ralmelix.livemark.proxy;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.net.http.HttpResponse2;
import com.garvivel.core.CoreResources;
import com.b.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;

/**
 * Useful operations on HTTP streams.
 *
 */
public class HttpStreams {

	private HttpStreams() {
	}

	public static final byte[] CHUNK_TERMINATOR = "0\r\n\r\n".getBytes();
	
	public static int exchange(Socket destination,long readTimeout, byte[] request, OutputStream responseOutput,boolean returnKeepAliveConnection) throws IOException {
		int responseSize = 0;
		if (destination != null) {
			destination.setSoTimeout((int)readTimeout);
			BufferedInputStream serverResponse = new BufferedInputStream(destination.getInputStream());
			try {
				OutputStream serverOutput = destination.getOutputStream();
				BufferedOutputStream serverOutputBuffer = new BufferedOutputStream(serverOutput);
				try {
					// Send the request to the server.
					serverOutputBuffer.write(request, 0, request.length);
					responseSize += request.length;
					serverOutputBuffer.flush();
					responseSize += relayResponse(serverResponse, responseOutput, !returnKeepAliveConnection);
				}
				finally {
					if (!returnKeepAliveConnection) serverOutputBuffer.close();
				}
			}
			finally {
				if (!returnKeepAliveConnection) serverResponse.close();
			}
		}
		return responseSize;
	}

	public static BufferedInputStream sendRequest(Socket destination,long readTimeout, byte[] request) throws IOException {
		if(destination != null) {
			destination.setSoTimeout((int)readTimeout);
			BufferedInputStream serverResponse = new BufferedInputStream(destination.getInputStream());
			BufferedOutputStream serverOutputBuffer = new BufferedOutputStream(destination.getOutputStream());
			serverOutputBuffer.write(request, 0, request.length);
			serverOutputBuffer.flush();
			return serverResponse;
		}
		return null;
	}
	
	public static byte[] readHeaders(BufferedInputStream input) throws IOException {
		byte[] line;
		ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
		while (((line = readLine(input)) != null) && (line.length > 0)) {
			lineBuffer.write(line);
			lineBuffer.write(IoUtils.lineSeparator);
		}
		if (line != null) {
			lineBuffer.write(IoUtils.lineSeparator);
		}
		else {
            if (logger.isWarnEnabled()) logger.warn("Got an empty HTTP header as response");
		}
		return lineBuffer.toByteArray();
	}

	public static byte[] readBody(InputStream input, long contentLength, boolean chunked) {
		ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
		HttpStreams.copyBody(input, bodyBuffer, contentLength, chunked);
		return bodyBuffer.toByteArray();
	}

	public static int copyBody(InputStream bodyInput, OutputStream output, long contentLength, boolean chunked) {
		int bodySize = 0;
		try {
			// Collect the rest of the response (if any).
			byte[] bodyChunk = new byte[8192];
			byte[] tail = new byte[CHUNK_TERMINATOR.length];
			int chunkSize;
			while ((chunkSize = bodyInput.read(bodyChunk)) >= 0) {
				writeBytes(output, bodyChunk, 0, chunkSize);
				bodySize += chunkSize;

				// Stop at the chunk terminator, or once the announced length has been read
				if (chunked) {
					int tailLength = Math.min(chunkSize, tail.length);
					System.arraycopy(tail, tailLength, tail, 0, tail.length - tailLength);
					System.arraycopy(bodyChunk, chunkSize - tailLength, tail, tail.length - tailLength, tailLength);
					int indexOf = IoUtils.indexOf(tail, CHUNK_TERMINATOR, 0);
					if (indexOf >= 0) break;
				} 
				else if (contentLength > 0 && bodySize >= contentLength) break;
			}
			output.flush();
		}
		catch (Exception e) {
			throw new FormattedException("Error while streaming " + bodySize + "/" + contentLength + " bytes of "
					+ "HTTP body from " + bodyInput + " to " + output, e);
		}
		return bodySize;
	}

	public static byte[] readResponse(BufferedInputStream input) {
		ByteArrayOutputStream responseOutput = new ByteArrayOutputStream();
		relayResponse(input, responseOutput, false);
		return responseOutput.toByteArray();
	}
	
	public static long copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[4096];
		int bytesRead;
		int bytesTotal = 0;
		while((bytesRead = input.read(buffer)) >= 0) {
			output.write(buffer,0,bytesRead);
			bytesTotal += bytesRead;
		}
		output.close();
		input.close();
		return bytesTotal;
	}

	/**
	 * Send the server's response back to the client.
	 * 
	 * @param alwaysCloseChannel if set, the body is read even when neither a length nor chunked encoding is announced
	 */
	private static int relayResponse(BufferedInputStream serverInput, OutputStream requestOutput, boolean alwaysCloseChannel) {
		byte[] headers = null;
		int responseSize = 0;

		try {
			// Read the whole server header of the response.
			headers = readHeaders(serverInput);

			// If the server header was empty (an error occured) return 0.
			if (headers.length == 0) {
				requestOutput.flush();
				return 0;
			}

			boolean closeChannel = false;
			long contentLength = -1;

			HttpResponse2 serverResponse = new HttpResponse2(headers, 0, headers.length);
			
			// Parse the lines of the request header.
			String serverForwardedLine = serverResponse.getHeader("content-length");

			if (serverForwardedLine != null) {
				contentLength = Long.parseLong(serverForwardedLine);
			}

			serverForwardedLine = serverResponse.getHeader("transfer-encoding");
			
			if (serverForwardedLine != null) {
				closeChannel = "chunked".equalsIgnoreCase(serverForwardedLine);
			}

			requestOutput.write(headers);
			requestOutput.flush();
			
			// if content-length header is missing, 
			// nothing has to be analyzed and we can return
			if (!closeChannel && contentLength <= 0 && !alwaysCloseChannel) {
				return headers.length;
			}

			responseSize += headers.length;
			

			if (serverResponse.hasBody()) {
				responseSize += copyBody(serverInput, requestOutput, contentLength, closeChannel);
			}

			requestOutput.flush();
		}
		catch (IOException e) {
			throw new FormattedException("Error getting HTTP data", e);
		}

		return responseSize;
	}

	/**
	 * Read a line of text from an input stream.
	 * 
	 * @param input the stream from which characters are read.
	 * @return the bytes of the line, or null at the end of the stream.
	 */
	private static byte[] readLine(BufferedInputStream input) throws IOException {
		int numByte;
		ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
		
		// Mark the position so we can check if we have reached the end of the stream
		input.mark(1);
		
		// Return null if the end of the stream has been reached.
		if (input.read() == -1) {
			return null;
		}
		
		// Reposition ourselves at the beginning of the stream
		input.reset();

		while (((numByte = input.read()) >= 0) && (numByte != 0) && (numByte != 10) && (numByte != 13)) {
			lineBuffer.write(numByte);
		}

		// Ignore LF after a CR
		if (numByte == 13) {
			input.mark(1);
			if (input.read() != 10) {
				input.reset();
			}
		}
		return lineBuffer.toByteArray();
	}

	/**
	 * Write bytes to an output stream.
	 *
	 * @param bytes the bytes to write.
	 */
	public static int writeBytes(OutputStream output, byte[] bytes) throws IOException {
		return writeBytes(output, bytes, bytes.length);
	}

	/**
	 * Write bytes to an output stream.
	 *
	 * @param bytes the bytes to write.
	 * @param length the number of bytes to write
	 */
	public static int writeBytes(OutputStream output, byte[] bytes, int length) throws IOException {
		return writeBytes(output,bytes,0,length);
	}

	/**
	 * Write bytes to an output stream.
	 *
	 * @param bytes the bytes to write.
	 * @param offset the position of the first byte to write
	 * @param length the number of bytes to write
	 */
	public static int writeBytes(OutputStream output, byte[] bytes, int offset, int length) throws IOException {
		output.write(bytes, offset, length);
		return length;
	}

  protected static final Logger logger = CoreResources.logger;
}
