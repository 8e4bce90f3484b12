package com.belvono.proxy;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.weldavex.file.util.UriFileHelper;

import http.aa;
import http.ab;
import http.u;
import http.v;
import http.y;
import http.z;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class HttpTransfer extends StreamServer {

	private static final v HTTP_CLIENT =
			new v.a_2()
	.a(0L, TimeUnit.SECONDS)
	.a(false)
	.a();

	private d.e_2 currentCall;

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
	final private aa executeWithRetry(y.a_2 builder) throws IOException {
		// Up to 19 attempts are made, retrying on 404, connect failures and socket timeouts. The
		// wait is 200 ms after attempts 1 to 4 and 1 s after later ones. After 10 s in total, a
		// ConnectException is thrown.
		int retries = 1;
		long begin = System.currentTimeMillis();
		aa response = null;

		while (retries < 20 && !cancelled.get()) {
			try {
				// currentCall is kept so that cancel() can abort the request in flight.
				currentCall = HTTP_CLIENT.a(builder.b());
				response = currentCall.a();
				if (response.b() == 404) {
					// continue loop
				} else {
					break;
				}
			} catch (ConnectException e) {
				// continue loop after sleep
			} catch (SocketTimeoutException e) {
				// continue loop after sleep
			} catch (d.a.b.e_2 e) {
				// continue loop after sleep
			} catch (IOException e) {
				// Other I/O errors end the retries at once. Runtime exceptions are rethrown as
				// IOException.
				throw e;
			} catch (RuntimeException e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}

			long now = System.currentTimeMillis();
			if (now - begin >= 10 * 1000) {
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

		// If attempts run out on 404s, the last 404 response is returned.
		if (response == null) {
			throw new ConnectException("Active max retries exceeded");
		}

		return response;
	}

	@Override
	public final void cancel() {
		super.cancel();
		if (currentCall != null) {
			currentCall.b();
		}
	}

	@SuppressWarnings("resource")
	@Override
	public final void serveRange(final Uri uri, final long start, final long end, long modifiedTime, final URL url) throws IOException {
		final y.a_2 builder = new y.a_2();
		builder.a(url);
		builder.a("User-Agent", "paprika/1.0");
		if (modifiedTime > 0) {
			builder.a("Last-Modified", formatDate(modifiedTime));
		}
		if (start > 0) {
			try {
				// Content-Range is sent only when resuming past zero, as "bytes start-end/end".
				// For example, start 100 and end 500 give "bytes 100-500/500".
				builder.a("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", start, end, end));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		final u mediaType = u.a("application/octet-stream");
		builder.a(new z() {
			@Override
			public u contentType() {
				return mediaType;
			}

			@Override
			public long contentLength() {
				// Body length is end - start; 500 - 100 gives 400 bytes.
				return (end - start);
			}

			@Override
			public void writeTo(e.d_2 sink) throws IOException {
				copyFromUri(uri, start, end, url, sink.d());
			}
		});
		aa response = null;
		try {
			response = executeWithRetry(builder);
			if (!response.c()) {
				throw new ResponseCodeException(response.b());
			}
		} finally {
			if (response != null) {
				// The body is closed even when the status check throws.
				response.f().close();
			}
		}
	}

	@Override
	final public void prepareFile(URL url, Uri uri, long offset) throws IOException {
		long start = 0;
		y.a_2 builder = new y.a_2();
		builder.a(url);
		builder.a("User-Agent", "paprika/1.0");
		if (offset > 0) {
			// An open-ended Range resumes from offset.
			builder.a("Range", "bytes=" + offset + "-");
		}
		aa response = executeWithRetry(builder);
		if (response != null) {
			if (response.h()) {
				String location = response.a("Location");
				if (location != null) {
					throw new ResponseCodeException(response.b(), new URL(location));
				}
			}
			if (response.c()) {
				String contentRange = response.a("Content-Range");
				if (contentRange != null) {
					// The start offset comes from the response's Content-Range. It stays 0 when
					// the header is missing or unparsable.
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
				throw new ResponseCodeException(response.b());
			}
		} else {
			throw new IOException("response is null.");
		}
		ab body = response.f();
		long contentLength = body.a();
		// With a known length, start + copied bytes must equal start + length, or the transfer
		// fails. A length of 0 or less skips the check.
		long end = contentLength > 0 ? (start + contentLength) : -1;
		try {
			long fileSize = copyToUri(url, body.b(), uri, start, contentLength);
			if (end != -1 && end != start + fileSize) {
				throw new IOException("Wrong transfer size.");
			}
		} finally {
			body.close();
		}

		String lastModifiedString = response.a("Last-Modified");
		if (lastModifiedString != null) {
			long lastModified = parseDate(lastModifiedString);
			// The file's modified time follows Last-Modified. A failure to set it is only logged.
			if (uri != null && lastModified > 0 && !UriFileHelper.setLastModified(context, uri, lastModified)) {
				Log.e(getClass().getName(), "set modified time error: " + uri.getPath());
			}
		}
	}
}
