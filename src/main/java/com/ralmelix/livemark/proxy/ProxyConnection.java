/*
 * Serves one accepted client socket: reads an HTTP request, lets a mapped delegate inspect it,
 * then either answers it locally or opens a socket to the target host and relays the reply. When a
 * delegate exists, it sees the response headers first, and the body is buffered only if it asks,
 * so it can replace both; otherwise the reply streams straight through. Failures after the request
 * is parsed become an HTML 500 page built from the network error page component. The client socket
 * is closed when run ends, so each instance serves a single request.
 */
package com.ralmelix.livemark.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;

import com.ralmelix.util.net.http.HttpResponse2;
import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.b.component.ComponentManager;
import com.garvivel.core.CoreResources;
import com.garvivel.product.edition.UpdatePreferences;
import com.b.util.IoUtils;
import com.b.util.StringUtils;

public class ProxyConnection implements Runnable {

	protected static final Logger log = CoreResources.logger;

	public static final String HTTP_PREFIX = "http://";
	public CachedDelegate handler;

	private Socket clientSocket;
	private UserAccount netConfig;
	private ErrorPages settings;
	private ComponentManager container;
	/**
	 * Maps a parsed request to the handler that will inspect it; a null result means the reply is
	 * streamed without inspection.
	 */
	private final Mapper<HttpMessage2, ProxyHandler> delegates;
	private UpdatePreferences errorLog;

	/**
	 * ErrorPages and UpdatePreferences are fetched from the container once here, so both must be
	 * registered before connections are built.
	 */
	public ProxyConnection(Socket sock, ComponentManager container, UserAccount netConfig, Mapper<HttpMessage2, ProxyHandler> delegates) {
		this.container = container;
		this.clientSocket = sock;
		this.netConfig = netConfig;
		this.delegates = delegates;
		this.settings = container.getComponent(ErrorPages.class);
		this.errorLog = container.getComponent(UpdatePreferences.class);
	}

	/**
	 * Closing from another thread aborts a running exchange; a close failure is only logged.
	 */
	public void close() {
		if (clientSocket != null) {
			try {
				clientSocket.close();
			} catch (IOException e) {
				log.warn("socket close error", e);
			}
		}
	}

	@Override
	public void run() {

		try {
			try {
				// Start time in nanoseconds, divided by 1,000,000 below for the trace message, so
				// 2,500,000 ns is logged as 2 ms.
				long sysTimeKeeping = System.nanoTime();

				// prepare input and output streams
				BufferedInputStream in_client = new BufferedInputStream(clientSocket.getInputStream());

				BufferedOutputStream out_client = new BufferedOutputStream(clientSocket.getOutputStream());

				try {
					HttpMessage2 message = new HttpMessage2(netConfig, in_client);
					// A message with no content gets no response at all, though the finally block
					// still flushes and closes the streams.
					if (!message.isEmpty()) {

						// map the request to any delegate
						ProxyHandler handler = selectDelegate(message);

						int n;
						try {

							// Local requests are answered by the delegate itself and never open a
							// server connection.
							if (message.isLocalRequest()) {
								// the request has nothing to do with the normal
								// proxy behaviour, so we handle it ourselves

								n = handler.relay(out_client, handler);
							} else {
								// forward request to server and parse/store
								// response
								n = forwardRequest(message, out_client, handler);
							}

							// log as necessary
							if (log.isInfoEnabled()) {
								long delta = System.nanoTime() - sysTimeKeeping;
								delta = delta / 1000000;
								if (log.isTraceEnabled()) {
									log.trace("Request from " + clientSocket.getInetAddress().getHostAddress() + ":" + clientSocket.getLocalPort() + " to " + message.getHost() + ":" + message.getPort() + " ("
											+ message.getLength() + " bytes sent) led to " + n + " bytes returned (in "
											+ Long.toString(delta) + " ms)");
								}
							}
						} catch (Exception e) {
							// Failures after parsing are reported and also shown to the client as
							// an error page; failures while parsing (caught below) leave the
							// client with an empty reply.
							errorLog.report("Error when processing " + message, e);
							writeErrorPage(out_client, message.getHost(), e);
						}
					}
				} catch (Exception e) {
					errorLog.report("Error when processing " + clientSocket, e);
				} finally {
					if (log.isTraceEnabled()) {
						log.trace("Flushing and closing client socket");
					}
					// A SocketException on flush, such as from a client that already disconnected,
					// is only logged, and the input stream is still closed.
					try {
						out_client.flush();
						out_client.close();
					} catch (SocketException e) {
						log.warn("Socket flush error: " + e.getMessage());
					}
					in_client.close();
				}
			} finally {
				// Covers the case where stream setup threw before the inner finally could close
				// anything.
				if (!clientSocket.isClosed()) {
					clientSocket.close();
				}
			}
		} catch (Exception e) {
			// Reports anything thrown while closing, so no exception escapes the thread.
			errorLog.report("Error when running " + this, e);
		}
	}

	/**
	 * Display nicely formated exception when we couldn't connect to the host.
	 * 
	 * @param out_client
	 * @param host
	 * @param e
	 */
	private void writeErrorPage(BufferedOutputStream out_client, String host, Exception e) throws IOException {
		// The message is chosen by exception type; host names and exception text are HTML-escaped
		// before insertion.
		StringBuilder builder = new StringBuilder();

		if (e instanceof java.net.UnknownHostException) {
			builder.append("Nom d'h&ocirc;te inconnu : ").append(escapeHtml(host));
		} else if (e instanceof java.net.SocketTimeoutException || e instanceof java.net.ConnectException) {
			builder.append("L'h&ocirc;te : ").append(escapeHtml(host)).append(" met trop de temps pour r\u00e9pondre.");
		} else if (e instanceof java.net.NoRouteToHostException) {
			builder.append("L'h&ocirc;te : ").append(escapeHtml(host)).append(" ne peut \u00eatre contact\u00e9. V\u00e9rifier vos param\u00e8tres r\u00e9seaux.");
		} else {
			builder.append("Erreur : ").append(escapeHtml(e.toString()));
		}
		// At debug level the page also lists the stack trace, one escaped frame per line.
		if (log.isDebugEnabled()) {
			builder.append("<div style=\"text-align:left; width:640px; margin:auto;\">");
			StackTraceElement[] stackTraceElements = e.getStackTrace();
			for (StackTraceElement stackTraceElement : stackTraceElements) {
				builder.append(escapeHtml(stackTraceElement.toString())).append("<br>");
			}
			builder.append("</div>");
		}

		// write headers as necessary
		String header = "HTTP/1.0 500\r\nContent-Type: text/html\r\n\r\n";
		// The header is pure ASCII, so its char length equals its UTF-8 byte count.
		HttpStreams.writeBytes(out_client, StringUtils.toUtf8Bytes(header), header.length());
		settings.getNetworkErrorPage().writeTo(out_client, StringUtils.toUtf8Bytes(builder.toString()));
	}

	/**
	 * String.valueOf turns null into "null"; five characters are escaped, so a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String text) {
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected ProxyHandler selectDelegate(HttpMessage2 message) {
		// The delegate gets handleRequest before anything is sent, so it can record or alter the
		// request; null is returned unchanged when nothing maps.
		ProxyHandler H = delegates.map(message);
		if (H != null) {
			log.debug("Proxy delegate is {}", H);
			H.handleRequest(message);
		}
		return H;
	}

	/**
	 * forward the request to the server designated by host:port
	 * 
	 * @param message
	 * @param out_client
	 * @param delegate
	 * @throws IOException
	 */
	public int forwardRequest(HttpMessage2 message, BufferedOutputStream out_client, ProxyHandler delegate) throws IOException {

		// read server name
		String host = message.getHost();

		// remove server name from request
		message.stripHostPrefix();

		if (log.isTraceEnabled()) {
			log.trace("Request to send to server: \r\n" + new String(message.getRawBytes(), "ASCII"));
		}

		// A new server connection per request, closed in finally on every path; the returned count
		// is the bytes written to the client.
		Socket scktServer = new Socket(host, message.getPort());
		try {
			int n = 0;

			if (delegate != null) {
				n = streamViaDelegate(message, out_client, scktServer, delegate);
			} else {
				n = streamDirect(message, out_client, scktServer);
			}
			return n;

		} finally {
			scktServer.close();
		}
	}

	private int streamDirect(HttpMessage2 message, BufferedOutputStream out_client, Socket scktServer) throws IOException {
		int n;
		// no delegate set, simply send tcp data
		log.debug("No delegate set. Streaming data");
		// The HEAD flag is passed on because a reply to HEAD carries no body.
		n = HttpStreams.exchange(scktServer, getTimeout(), message.getRawBytes(), out_client, message.isHead());

		return n;
	}

	private int streamViaDelegate(HttpMessage2 message, BufferedOutputStream out_client, Socket scktServer, ProxyHandler delegate) throws IOException {

		BufferedInputStream in_server = HttpStreams.sendRequest(scktServer, getTimeout(), message.getRawBytes());
		int n = 0;

		// get the headers in a bytearray
		byte[] headers = HttpStreams.readHeaders(in_server);

		// If the server sent no headers, nothing is written and 0 is returned.
		if (headers.length > 0) {

			// check out the content-length or chunked encoding
			HttpResponse2 response = new HttpResponse2(headers, 0, headers.length);
			boolean needsBody = delegate.handleHeaders(headers);
			// -1 marks a missing Content-Length. For example, "Content-Length: 512" yields 512,
			// while a non-numeric value throws an IOException that run turns into an error page.
			long cl = -1L;
			boolean ce = false;

			// get the content-length
			String conlen = response.getHeader("content-length");
			if (conlen != null) {
				try {
					cl = Long.parseLong(conlen);
				} catch (NumberFormatException e) {
					throw IoUtils.createIOException("Error while parsing Content-length", e);
				}
			}
			// get the chunked encoding
			String chck_encoded = response.getHeader("transfer-encoding");
			if (chck_encoded != null) {
				// Trimmed and case-insensitive, so " Chunked" also selects chunked decoding.
				ce = chck_encoded.trim().equalsIgnoreCase("chunked");
			}

			// A HEAD request never reads a body, even when the headers announce a length.
			boolean hasResponseBody = !message.isHead() && response.hasBody();
			if (needsBody) {
				if (hasResponseBody) {
					byte[] body = HttpStreams.readBody(in_server, cl, ce);

					boolean replaced = delegate.handleBody(body);
					log.trace("Delegate body inspection requested {}change", (replaced ? "" : "no "));
					// When the delegate changed the body, its own headers and body are sent
					// instead of the server's.
					if (replaced) {
						headers = delegate.getHeaders();
						body = delegate.getResponseBody();
					}
					n += HttpStreams.writeBytes(out_client, headers);
					n += HttpStreams.writeBytes(out_client, body);

				} else {
					// there was no body(e.g. 403 or 304 reply) or the method
					// was head only (e.g. far-future dates)
					n += HttpStreams.writeBytes(out_client, headers);
				}
			} else {
				// Headers go out first and the body is copied as it arrives, without buffering it
				// in memory.
				log.debug("Delegate does not need body. Send header and stream body.");
				n += HttpStreams.writeBytes(out_client, headers);
				if (hasResponseBody) {
					n += HttpStreams.copyBody(in_server, out_client, cl, ce);
				}
			}
		}
		return n;
	}

	protected long getTimeout() {
		// The timeout attribute is read on every call; when it is absent, ProxyServer.ONE_MINUTE
		// applies, and a value that is not a Long throws ClassCastException.
		Long l = (Long) container.getAttribute("com.garvivel.parental.home.proxy.timeout");
		return (l != null ? l.longValue() : ProxyServer.ONE_MINUTE);
	}
}
