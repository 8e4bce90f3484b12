/*
 * Provides the base for file transfers. copyFromUri streams a content Uri to an output stream from
 * a byte offset, and copyToUri writes an input stream into a content Uri at an offset, creating
 * the file first when needed. Both copy in 20 KB chunks, report START, PROGRESS and END with
 * running offsets to an optional listener, and pass each total to throttle. throttle sleeps while
 * the average rate exceeds rateLimit, and the cancelled flag cuts those waits short. Two date
 * helpers convert between epoch milliseconds and HTTP date strings.
 */
package com.belvono.proxy;

import android.content.Context;
import android.net.Uri;

import com.weldavex.file.util.UriFileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StreamServer {
	protected Context context;

	/**
	 * Limit in bytes per second. A value of 0 disables throttling.
	 */
	protected long rateLimit;
	/**
	 * Total at which rate measurement started, paired with startTime. A value of 0 means no
	 * measurement is running.
	 */
	private long baselineBytes;
	private long startTime;

	protected TransferListener listener;
	protected AtomicBoolean cancelled = new AtomicBoolean();

	/**
	 * State codes passed as the last argument of onTransfer.
	 */
	public static final class TransferState {
		public static final int START = 1;
		public static final int PROGRESS = 2;
		public static final int END = 3;
	};

	public interface TransferListener {
		public void onTransfer(URL url, Uri dst, long start, long length, int state) throws FileNotFoundException;
	}

	public final class ResponseCodeException extends IOException {
		ResponseCodeException(int responseCode) {
			super("response code: " + responseCode);
			statusCode = responseCode;
		}
		ResponseCodeException(int responseCode, URL url) {
			this(responseCode);
			this.url = url;
		}
		private int statusCode;
		public URL url;
	}

	public StreamServer(Context context) {
		this.context = context;
	}

	/**
	 * Parses a string such as the one formatDate produces into epoch milliseconds. A new formatter
	 * per call avoids sharing the non-thread-safe SimpleDateFormat. An unparseable value is logged
	 * and gives 0.
	 */
	protected static long parseDate(String httpHeader) {
		SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		long lastMofifiedMs = 0;
		try {
			lastMofifiedMs = httpDateFormat.parse(httpHeader).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return lastMofifiedMs;
	}

	/**
	 * Formats in GMT and appends the zone name as literal text.
	 */
	protected static String formatDate(long value) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(value)) + " GMT";
	}

	/**
	 * The average rate is (bytes since baseline) / elapsed ms * 1000, using integer division. For
	 * example, 300000 bytes after 200 ms gives 1500 * 1000 = 1500000 B/s, so with rateLimit
	 * 1000000 it sleeps 100 ms and rechecks, up to 100 times per call. Setting the limit to 0
	 * resets the baseline, so a later limit starts a fresh measurement.
	 */
	private void throttle(long totalReadBytes) {
		if (rateLimit != 0) {
			if (baselineBytes == 0) {
				startTime = System.currentTimeMillis();
				baselineBytes = totalReadBytes;
			}
			for (int i = 0; i < 100 && !cancelled.get(); i++) {
				long ms = System.currentTimeMillis() - startTime;
				// Avoids dividing by zero when no time has passed yet.
				if (ms == 0) {
					break;
				}
				if ((totalReadBytes - baselineBytes) / ms * 1000 <= rateLimit) {
					break;
				}
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			baselineBytes = 0;
		}
	}

	/**
	 * Returns the bytes written after start. The listener's offsets count from start, so a
	 * 100-byte copy from offset 400 ends reporting 500. fileLength is only passed on to the
	 * listener, and reading stops at end of stream. The caller's outputStream is closed here too.
	 */
	protected final long copyFromUri(Uri fileName, long start, long fileLength, URL sourceUrl, OutputStream outputStream) throws IOException {
		InputStream fileInputStream = context.getContentResolver().openInputStream(fileName);
		BufferedInputStream in = new BufferedInputStream(fileInputStream, 8 * 10 * 1024);
		byte[] cache = new byte[2 * 10 * 1024];
		int nRead;
		long totalRead = start;
		try {
			if (start > 0) {
				// Skipping on the raw stream before any buffered read keeps both streams at start,
				// since the buffer is still empty.
				fileInputStream.skip(start);
			}
			if (listener != null) {
				listener.onTransfer(sourceUrl, fileName, totalRead, fileLength, TransferState.START);
			}
		}
		catch (Throwable t) {
			try {
				in.close();
			}
			catch (IOException ex2) {
			}
			throw t;
		}
		try {
			while ((nRead = in.read(cache, 0, cache.length)) >= 0) {
				outputStream.write(cache, 0, nRead);
				totalRead += nRead;
				if (listener != null) {
					listener.onTransfer(sourceUrl, fileName, totalRead, fileLength, TransferState.PROGRESS);
				}
				throttle(totalRead);
			}
			outputStream.flush();
		}
		finally {
			// END is reported even when the copy fails, with the offset reached so far.
			if (listener != null) {
				listener.onTransfer(sourceUrl, fileName, totalRead, fileLength, TransferState.END);
			}
			try {
				in.close();
				outputStream.close();
			}
			catch (IOException ex2) {
			}
		}
		return totalRead - start;
	}

	/**
	 * Runs the same chunked copy in the other direction. With a null fileName, the data is read
	 * and dropped, which still consumes the whole input. Both streams are closed at the end.
	 */
	protected final long copyToUri(URL sourceUrl, InputStream inputStream, Uri fileName, long start, long fileLength) throws IOException {
		OutputStream outputStream;
		if (fileName != null) {
			if (!UriFileHelper.exists(context, fileName)) {
				if (!UriFileHelper.createFile(context, fileName)) {
					throw new IOException("Failed to create file");
				}
			}
			// Mode wa plus positioning at start writes from that offset and keeps earlier bytes,
			// while mode w truncates. The resolver's stream must be a FileOutputStream for the
			// cast to succeed.
			FileChannel fc = ((FileOutputStream)context.getContentResolver().openOutputStream(fileName, start > 0 ? "wa" : "w")).getChannel();
			try {
				if (start > 0) {
					fc.position(start);
				}
			}
			catch (Throwable t) {
				try {
					fc.close();
				}
				catch (IOException ex2) {
				}
				try {
					inputStream.close();
				}
				catch (IOException ex2) {
				}
				throw t;
			}
			outputStream = new BufferedOutputStream(Channels.newOutputStream(fc),
					8 * 10 * 1024);
		} else {
			// no target file: the received data is discarded
			outputStream = new OutputStream() {
				public final void write(int i) {
				}
			};
		}

		byte[] cache = new byte[2 * 10 * 1024];
		int nRead;
		long totalRead = start;
		try {
			if (listener != null) {
				listener.onTransfer(sourceUrl, fileName, totalRead, fileLength, TransferState.START);
			}
		}
		catch (Throwable t) {
			try {
				outputStream.close();
			}
			catch (IOException ex2) {
			}
			try {
				inputStream.close();
			}
			catch (IOException ex2) {
			}
			throw t;
		}
		try {
			while ((nRead = inputStream.read(cache, 0, cache.length)) >= 0) {
				outputStream.write(cache, 0, nRead);
				totalRead += nRead;
				if (listener != null) {
					listener.onTransfer(sourceUrl, fileName, totalRead, fileLength, TransferState.PROGRESS);
				}
				throttle(totalRead);
			}
			outputStream.flush();
		}
		finally {
			if (listener != null) {
				listener.onTransfer(sourceUrl, fileName, totalRead, fileLength, TransferState.END);
			}
			try {
				outputStream.close();
				inputStream.close();
			}
			catch (IOException ex2) {
			}
		}
		return totalRead - start;
	}

	public abstract void prepareFile(URL sourceUrl, Uri uri, long fileLength) throws IOException;

	public abstract void serveRange(Uri uri, long start, long fileLength, long totalLength, URL sourceUrl)
		throws IOException;

	/**
	 * Sets the flag that throttle and subclasses poll.
	 */
	public void cancel() {
		cancelled.set(true);
	}

	public void setRateLimit(long rateLimit) {
		this.rateLimit = rateLimit;
	}

	public final void setListener(TransferListener listener) {
		this.listener = listener;
	}
}
