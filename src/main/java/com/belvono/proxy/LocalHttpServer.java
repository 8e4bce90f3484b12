/*
 * Serves registered transfer items over one local HTTP server shared by every instance.
 * runTransfers maps each item's path plus query to this instance in the static pathHandlers map,
 * starts the listening socket and its accept thread if none is running, and then polls until every
 * item's URL has been served or the wait times out. Each accepted connection gets its own thread
 * and HttpService, whose FileRequestHandler finds the owning instance by request URI, removes that
 * mapping, and streams the file out for GET or writes the body into it for PUT. servedUrls and
 * activeSockets are filled by handler threads and read by the polling loop. activeSessions counts
 * the runs using the shared socket, so release closes it only when the last run ends.
 */
package com.belvono.proxy;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.weldavex.file.util.UriFileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class LocalHttpServer extends BatchTransfer {
	/**
	 * Handles GET and PUT requests for the registered transfer items
	 */
	static final class FileRequestHandler implements HttpRequestHandler {
		LocalHttpServer server;
		private Socket socket;

		private FileRequestHandler(Socket socket) {
			this.socket = socket;
		}

		/**
		 * Streams the file from start when the response entity is written. The URL is recorded as
		 * served whether the copy succeeds or fails, so the polling loop in runTransfers sees the
		 * item as finished either way.
		 */
		final class RangeContentProducer implements ContentProducer {
			final FileRequestHandler handler;
			final Uri uri;
			final long start;
			final long end;
			final URL url;
			RangeContentProducer(FileRequestHandler handler, Uri uri, long start, long end, URL url) {
				this.handler = handler;
				this.uri = uri;
				this.start = start;
				this.end = end;
				this.url = url;
			}
			public final void writeTo(OutputStream outstream) {
				try {
					handler.server.copyFromUri(uri, start, end, url, outstream);
				} catch (IOException e) {
					// a failed write cancels the entire transfer
					handler.server.cancel();
				} finally {
					handler.server.servedUrls.add(url);
				}
			}
		}

		public final void handle(
			final HttpRequest request, final HttpResponse response, final HttpContext context)
			throws IOException
		{
			// The method is upper-cased with a fixed locale so locale-specific case rules cannot
			// change the comparison. Any method other than GET or PUT fails the request with an
			// IOException.
			final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
			if (!method.equals("GET") && !method.equals("PUT")) {
				throw new IOException(method + " method not supported");
			}
			String extUri = request.getRequestLine().getUri();
			// The raw request URI, path plus query, is the key that runTransfers registered. A
			// path that no instance registered, or one already taken by an earlier request, gets
			// 404.
			server = pathHandlers.get(extUri);
			if (server == null) {
				Log.e(this.getClass().getName(), "Not Found (No http): " + extUri);
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				return;
			}
			// Removing the mapping means each registered path answers at most one request. A later
			// request for the same URI gets 404.
			pathHandlers.remove(extUri);
			URL url;
			Uri uri;
			long fileLen;
			TransferItem item = null;
			// Picks the first item whose path and query equal the request URI and whose URL is not
			// yet in servedUrls. items is locked while it is walked.
			synchronized (server.items) {
				for (TransferItem xitem : server.items) {
					String path = xitem.url.getPath();
					if (xitem.url.getQuery() != null) {
						path += "?";
						path += xitem.url.getQuery();
					}
					if (path.equals(extUri) && server.servedUrls.indexOf(xitem.url) == -1) {
						item = xitem;
						break;
					}
				}
			}

			if (item == null) {
				Log.e(this.getClass().getName(), "Not Found: " + extUri);
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				return;
			}
			url = item.url;
			uri = item.uri;
			fileLen = item.endOffset;
			// Registering the socket lets cancel close it and tells the polling loop that a client
			// is connected. lastActivity feeds the grace period in awaitClients.
			server.activeSockets.add(socket);
			server.lastActivity = System.currentTimeMillis();

			if (method.equals("GET")) {
				long totalLen = item.totalLength;
				URL originalUrl = item.url;
				// only the start offset of the requested range is honoured
				long start = 0;
				long end = fileLen;
				Header range = request.getLastHeader("Range");
				if (range != null) {
					// Both bytes=100- and bytes=100-199 give start 100. The end value is ignored,
					// and the body always runs to endOffset.
					Pattern pattern = Pattern.compile("bytes=(\\d+)-(\\d*)");
					Matcher matcher = pattern.matcher(range.getValue());
					if (matcher.find()) {
						start = Long.parseLong(matcher.group(1));
					}
				}
				EntityTemplate entity = new EntityTemplate(
					new RangeContentProducer(this, uri, start, end, originalUrl));
				response.setEntity(entity);
				// A nonzero start answers 206 with Content-Range start-end/end, for example bytes
				// 100-5000/5000 when endOffset is 5000. Start 0 answers 200.
				if (start > 0) {
					response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
					response.setHeader("Content-Range", String.format("bytes %d-%d/%d", start, end, end));
				}
				else {
					response.setStatusCode(HttpStatus.SC_OK);
				}
				response.setHeader("Last-Modified", formatDate(totalLen));
			}
			else if (method.equals("PUT")) {
				URL originalUrl = url;
				Uri fileUri = uri;
				// Only requests that carry a body are written. A PUT without one falls through,
				// and nothing is stored.
				if (request instanceof HttpEntityEnclosingRequest) {
					HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest)request;
					long start = 0;
					Header range = request.getLastHeader("Content-Range");
					if (range != null) {
						// Content-Range: bytes 500-999/2000 gives start 500, so the body is
						// written from offset 500 of the target. Without the header, the target is
						// rewritten from offset 0.
						Pattern pattern = Pattern.compile("bytes (\\d+)-(\\d*).*");
						Matcher matcher = pattern.matcher(range.getValue());
						if (matcher.find()) {
							start = Long.parseLong(matcher.group(1));
						}
					}
					org.apache.http.HttpEntity entity = enclosingRequest.getEntity();
					InputStream is = entity.getContent();
					try {
						// The listener sees -1 as the length. A failed copy cancels the whole
						// transfer, and the URL counts as served either way.
						server.copyToUri(originalUrl, is, fileUri, start, -1);
					}
					catch (IOException ex) {
						server.cancel();
					}
					finally {
						server.servedUrls.add(originalUrl);
					}
					// A Last-Modified time sent by the client is applied to the written file.
					// parseDate returns 0 when parsing fails, which skips the update.
					long updatedOn = 0;
					Header lastMofifiedHeader = request.getFirstHeader("Last-Modified");
					if (lastMofifiedHeader != null) {
						updatedOn = parseDate(lastMofifiedHeader.getValue());
					}
					if (fileUri != null && updatedOn > 0 && !UriFileHelper.setLastModified(server.context, fileUri, updatedOn)) {
						Log.e(this.getClass().getName(), "set modified time error: " + fileUri.toString());
					}
				}
			}
		}
	}

	/**
	 * Shared by every instance. It maps a request path plus query to the instance that registered
	 * it, so one listening socket can serve several concurrent transfers.
	 */
	private static ConcurrentHashMap<String, LocalHttpServer> pathHandlers = new ConcurrentHashMap<String, LocalHttpServer>();

	/**
	 * Number of runTransfers calls currently using the shared server socket. It only changes under
	 * the class lock, through the synchronized block in runTransfers and the static synchronized
	 * release.
	 */
	private static int activeSessions;

	static ServerSocket serverSocket;
	private static Thread acceptThread;
	/**
	 * Connection threads currently running. Each thread removes itself when its connection ends.
	 */
	static List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
	/**
	 * Cached after the first successful probe, so later runs reuse the same port number without
	 * probing again.
	 */
	private static int port;

	/**
	 * Time of the last matched request, set by the handler. It stays 0 until the first match.
	 */
	private long lastActivity;

	List<Socket> activeSockets = Collections.synchronizedList(new ArrayList<Socket>());
	List<URL> servedUrls = Collections.synchronizedList(new ArrayList<URL>());

	public LocalHttpServer(Context context) {
		super(context);
	}

	/**
	 * Tries the listed ports in order and keeps the first one that can be bound and closed again.
	 * If all of them are busy, port stays 0 and the next call probes again.
	 */
	public static int findFreePort() {
		if (port == 0) {
			for (int freePort : new int []{8080, 8000, 8888, 8668, 3882}) {
				try {
					ServerSocket tmpSocket = new ServerSocket(freePort);
					tmpSocket.close();
					port = freePort;
					break;
				}
				catch (IOException e) {
					// port in use, try the next one
				}
			}
		}
		return port;
	}

	/**
	 * Called once per counted session. When the count reaches zero, the shared socket is closed,
	 * which makes a blocked accept throw SocketException. The accept thread then ends, and the
	 * join returns.
	 */
	private static synchronized void release() {
		if (--activeSessions == 0) {
			if (serverSocket != null) {
				try {
					serverSocket.close();
					serverSocket = null;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				acceptThread.join();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Polls once a second for 15 tries plus one per 200 items, so 415 items give 17 tries. Returns
	 * true as soon as all items are served, a socket is active, or the last request came within
	 * that many seconds. Returns false on timeout or cancel.
	 */
	private boolean awaitClients() {
		// give the clients sufficient time to come and connect
		int timeout = (items.size() / 200) + 15;
		for (int i = 0; i < timeout && !cancelled.get(); i++) {
			if (servedUrls.size() == items.size() || activeSockets.size() > 0 || System.currentTimeMillis() - lastActivity < timeout * 1000)
				return true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public final void cancel() {
		super.cancel();
		synchronized (activeSockets) {
			for (Socket socket : activeSockets) {
				try {
					socket.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected final void runTransfers(int contentType) throws IOException {
		// Cleared first so that URLs served in an earlier run on this instance do not count toward
		// completion.
		servedUrls.clear();

		// Keys must match how handle rebuilds the request URI: the path, then ? and the query when
		// present.
		for (TransferItem item : items) {
			String uri = item.url.getPath();
			if (item.url.getQuery() != null) {
				uri += "?";
				uri += item.url.getQuery();
			}
			pathHandlers.put(uri, this);
		}

		// a session is only counted once the shared server socket is available
		boolean counted = false;
		// The class lock makes creating the socket and counting the session atomic with respect to
		// release. If binding fails, the block is left before counting, so the finally below skips
		// release.
		synchronized (LocalHttpServer.class) {
		startServer:
		{
			if (serverSocket == null) {
				int port = findFreePort();
				try {
					serverSocket = new ServerSocket(port);
					serverSocket.setReuseAddress(true);
					// accept waits at most 10 seconds, so the accept loop regularly rechecks
					// whether serverSocket has been cleared.
					serverSocket.setSoTimeout(10000);
				}
				catch (IOException e) {
					e.printStackTrace();
					break startServer;
				}

				acceptThread = new Thread(new Runnable() {
					@Override
					public final void run() {
						try {
							// Each accepted socket gets its own handler thread and a 10-second
							// read timeout.
							while (serverSocket != null) {
								try {
									Socket socket = serverSocket.accept();
									socket.setSoTimeout(10000);
									Thread hinder = new Thread(new Runnable() {
										@Override
										public final void run() {
											try {
												BasicHttpProcessor processor = new BasicHttpProcessor();
												processor.addInterceptor(new ResponseDate());
												processor.addInterceptor(new ResponseServer());
												processor.addInterceptor(new ResponseContent());
												processor.addInterceptor(new ResponseConnControl());
												HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
												FileRequestHandler handler = new FileRequestHandler(socket);
												// Every path goes to the single handler, which does
												// its own lookup in pathHandlers.
												registry.register("*", handler);
												HttpService service = new HttpService(processor, new DefaultConnectionReuseStrategy(),
													new DefaultHttpResponseFactory());
												service.setHandlerResolver(registry);
												HttpParams params = new BasicHttpParams();
												// These params configure the connection bound below:
												// a 5-second timeout, 8 KB socket buffers, and
												// stale-connection checking off.
												params
													.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
													.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
													.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
													.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, false);
												try {
													DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
													connection.bind(socket, params);
													HttpContext context = new BasicHttpContext(null);
													try {
														// Only one request is handled per connection. The
														// socket is then closed whatever the keep-alive
														// headers say.
														service.handleRequest(connection, context);
													}
													catch (HttpException e) {
														throw new IOException(e.getMessage());
													}
													socket.close();
												}
												finally {
													// server is still null when no registered path
													// matched. The socket is closed again here so that
													// it is closed on every exit path.
													if (handler.server != null) {
														handler.server.activeSockets.remove(socket);
													}
													threads.remove(Thread.currentThread());
													socket.close();
												}
											}
											catch (IOException e) {
												e.printStackTrace();
											}
										}
									});
									threads.add(hinder);
									hinder.start();
								}
								catch (InterruptedIOException ex) {
									// accept timed out; check again whether the server is still open
								}
								catch (SocketException ex2) {
									// A SocketException here means release closed the server
									// socket, which ends the accept thread.
									break;
								}
							}
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				acceptThread.start();
			}
			activeSessions++;
			counted = true;
		}
		}
		try {
			// Polls every 500 ms for up to 36000 rounds, about five hours of sleep alone. Whenever
			// no client is connected, awaitClients must see progress or the run fails.
			for (int i = 0; i < 36000; i++) {
				if (activeSockets.size() == 0) {
					if (!awaitClients()) {
						throw new IOException("Passive wait timeout");
					}

				}
				if (servedUrls.size() == items.size()) {
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A cancel during the run, including one triggered by a failed copy, makes the run an
			// error even if the loop ended because every URL was marked served.
			if (cancelled.get()) {
				throw new IOException("Closed session");
			}
		}
		finally {
			// cancel closes any sockets still open for this instance, and release then drops the
			// session count.
			cancel();
			if (counted) {
				release();
			}
		}
	}
}
