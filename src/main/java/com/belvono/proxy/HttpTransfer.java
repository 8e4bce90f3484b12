/*
 * Moves one file over HTTP with a shared OkHttp client: serveRange PUTs a byte range read from a
 * content Uri, and prepareFile GETs a URL, optionally from an offset, and writes the body into a
 * Uri. Both go through executeWithRetry, which keeps the in-flight Call in currentCall so that
 * cancel can abort it as well as setting the inherited cancelled flag. Redirects are not followed;
 * prepareFile reports them as a ResponseCodeException that carries the Location URL.
 */
package com.belvono.proxy;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.weldavex.file.util.UriFileHelper;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http2.StreamResetException;
import okio.BufferedSink;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class HttpTransfer extends StreamServer {

	/**
	 * A read timeout of zero removes the read deadline, so slow bodies are not cut off; with
	 * redirects off, a 3xx reaches prepareFile as a normal response.
	 */
	private static final OkHttpClient HTTP_CLIENT =
			new OkHttpClient.Builder()
	.readTimeout(0L, TimeUnit.SECONDS)
	.followRedirects(false)
	.build();

	private Call currentCall;

	/**
	 * Constructs a transfer implementation over HTTP.
	 * @param context The context.
	 */
	public HttpTransfer(Context context) {
		super(context);
	}

	/**
	 * Executes the request, retrying on connection failures and 404 responses
	 * until it succeeds, times out or the transfer is cancelled.
	 */
	final private Response executeWithRetry(Request.Builder builder) throws IOException {
		// Attempts are capped at 19 and sleeps run 200 ms for the first four retries and 1 s after
		// that, but with fast failures the 10-second limit ends the loop first: 0.8 s of short
		// sleeps plus 1 s sleeps reach 10 s well before 19 attempts.
		int retries = 1;
		long begin = System.currentTimeMillis();
		Response response = null;

		while (retries < 20 && !cancelled.get()) {
			try {
				currentCall = HTTP_CLIENT.newCall(builder.build());
				// A 404 kept from the previous attempt is closed before the next call so its
				// connection is released.
				if (response != null) {
					response.close();
					response = null;
				}
				response = currentCall.execute();
				// A 404 is retried like a connection failure; any other status ends the loop and
				// is returned for the caller to check.
				if (response.code() == 404) {
					// continue loop
				} else {
					break;
				}
			} catch (ConnectException e) {
				// continue loop after sleep
			} catch (SocketTimeoutException e) {
				// continue loop after sleep
			} catch (StreamResetException e) {
				// continue loop after sleep
			} catch (IOException e) {
				// Other I/O errors propagate at once without retry, and runtime errors are
				// rewrapped so that callers only see IOException.
				throw e;
			} catch (RuntimeException e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}

			long now = System.currentTimeMillis();
			if (now - begin >= 10 * 1000) {
				if (response != null) {
					response.close();
				}
				throw new ConnectException("Active wait timeout");
			}

			try {
				if (retries < 5) {
					Thread.sleep(200);
				} else {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			++retries;
		}

		// Null means no attempt produced a response, for example because the transfer was
		// cancelled before the first call; a 404 held from the last attempt is returned instead.
		if (response == null) {
			throw new ConnectException("Active max retries exceeded");
		}

		return response;
	}

	@Override
	public final void cancel() {
		super.cancel();
		// The flag is set first so the retry loop stops, then the in-flight call is aborted so
		// that a blocked execute returns.
		if (currentCall != null) {
			currentCall.cancel();
		}
	}

	@SuppressWarnings("resource")
	@Override
	public final void serveRange(final Uri uri, final long start, final long end, long modifiedTime, final URL url) throws IOException {
		final Request.Builder builder = new Request.Builder();
		builder.url(url);
		builder.header("User-Agent", "paprika/1.0");
		if (modifiedTime > 0) {
			builder.header("Last-Modified", formatDate(modifiedTime));
		}
		// When resuming, Content-Range uses end as both last byte and total: start 100, end 500
		// gives "bytes 100-500/500".
		if (start > 0) {
			try {
				builder.header("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", start, end, end));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		final MediaType mediaType = MediaType.parse("application/octet-stream");
		// The body is written lazily when OkHttp sends it, and the same builder is rebuilt on each
		// retry, so every attempt reads the range again from the Uri; the declared length for
		// start 100, end 500 is 400.
		builder.put(new RequestBody() {
			@Override
			public MediaType contentType() {
				return mediaType;
			}

			@Override
			public long contentLength() {
				return (end - start);
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				copyFromUri(uri, start, end, url, sink.outputStream());
			}
		});
		Response response = null;
		try {
			response = executeWithRetry(builder);
			// Any non-2xx status, including a 404 that outlasted the retries, becomes a
			// ResponseCodeException.
			if (!response.isSuccessful()) {
				throw new ResponseCodeException(response.code());
			}
		} finally {
			if (response != null) {
				response.body().close();
			}
		}
	}

	@Override
	final public void prepareFile(URL url, Uri uri, long offset) throws IOException {
		// start stays 0 unless the server's Content-Range names another first byte.
		long start = 0;
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		builder.header("User-Agent", "paprika/1.0");
		if (offset > 0) {
			builder.header("Range", "bytes=" + offset + "-");
		}
		Response response = executeWithRetry(builder);
		if (response != null) {
			// The client does not follow redirects, so a 3xx with a Location header is passed back
			// to the caller as the new URL.
			if (response.isRedirect()) {
				String location = response.header("Location");
				if (location != null) {
					response.close();
					throw new ResponseCodeException(response.code(), new URL(location));
				}
			}
			if (response.isSuccessful()) {
				String contentRange = response.header("Content-Range");
				if (contentRange != null) {
					// For "bytes 100-499/500" this sets start to 100; if the header is missing,
					// start stays 0 even when a Range was sent.
					Matcher m = Pattern.compile("bytes (\\d+)-(\\d*).*").matcher(contentRange);
					if (m.find()) {
						try {
							start = Long.parseLong(m.group(1));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				response.close();
				throw new ResponseCodeException(response.code());
			}
		} else {
			throw new IOException("response is null.");
		}
		ResponseBody body = response.body();
		long contentLength = body.contentLength();
		// With start 100 and 400 bytes, end is 500; an unknown length (-1) or zero sets end to -1,
		// which skips the size check.
		long end = contentLength > 0 ? (start + contentLength) : -1;
		try {
			long fileSize = copyToUri(url, body.byteStream(), uri, start, contentLength);
			// copyToUri returns the number of bytes written, so a short or long copy fails the
			// whole transfer.
			if (end != -1 && end != start + fileSize) {
				throw new IOException("Wrong transfer size.");
			}
		} finally {
			body.close();
		}

		// Last-Modified is applied only after the body is fully copied; a failure to set it is
		// only logged.
		String lastModifiedString = response.header("Last-Modified");
		if (lastModifiedString != null) {
			long lastModified = parseDate(lastModifiedString);
			if (uri != null && lastModified > 0 && !UriFileHelper.setLastModified(context, uri, lastModified)) {
				Log.e(getClass().getName(), "set modified time error: " + uri.getPath());
			}
		}
	}
}
