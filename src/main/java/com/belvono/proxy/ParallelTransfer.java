/*
 * Runs the queued items concurrently: runTransfers submits each TransferItem to a fixed thread
 * pool, where a new HttpTransfer that shares this object's listener and rate limit performs it as
 * serveRange or prepareFile, depending on item.ranged. Running transfers are kept in
 * activeDownloads so that cancel and setRateLimit can reach them. The first I/O failure cancels
 * the whole batch and is rethrown once the pool drains.
 */
package com.belvono.proxy;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final public class ParallelTransfer extends BatchTransfer {

	private final List<HttpTransfer> activeDownloads = Collections.synchronizedList(new ArrayList<HttpTransfer>());

	/**
	 * Constructs a transfer that runs the queued items in parallel.
	 * @param context The context.
	 */
	public ParallelTransfer(Context context) {
		super(context);
	}

	@Override
	public final void cancel() {
		super.cancel();
		synchronized (activeDownloads) {
			for (HttpTransfer download : activeDownloads) {
				download.cancel();
			}
		}
	}

	@Override
	final protected void runTransfers(int threadCount) throws IOException {
		// A zero or negative thread count still gets one worker thread.
		ExecutorService executor = Executors.newFixedThreadPool(Math.max(threadCount, 1));

		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

		for (final TransferItem item : items) {
			if  (cancelled.get()) {
				break;
			}
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Tasks still queued when the batch is cancelled return without opening a
					// connection.
					if (cancelled.get()) return;
					try {
						final HttpTransfer transfer = new HttpTransfer(context);
						transfer.setListener(listener);
						transfer.setRateLimit(rateLimit);
						activeDownloads.add(transfer);
						try {
							if (item.ranged) {
								transfer.serveRange(item.uri, item.startOffset, item.endOffset, item.totalLength, item.url);
							} else {
								transfer.prepareFile(item.url, item.uri, item.startOffset);
							}
						} finally {
							activeDownloads.remove(transfer);
						}
					} catch (IOException e) {
						// One failure cancels the rest: queued tasks see the flag, and running
						// ones have their calls aborted.
						cancel();
						errors.add(e);
					}
				}
			});
		}
		executor.shutdown();
		int ticks = 0;
		// Waits in 10-second slices for at most 1800 slices, which is five hours; after that it
		// stops waiting even if tasks are still running.
		while (ticks < 30 * 60) {
			try {
				if (executor.awaitTermination(10, TimeUnit.SECONDS)) {
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				cancel();
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
			++ticks;
		}
		if (errors.size() > 0) {
			// Only the first recorded error is thrown; the errors caused by the cancellation that
			// follows are dropped.
			throw (IOException) errors.get(0);
		}
	}

	@Override
	public final void setRateLimit(long rateLimit) {
		super.setRateLimit(rateLimit);
		// send to all active clients
		synchronized (activeDownloads) {
			for (HttpTransfer transfer : activeDownloads) {
				transfer.setRateLimit(this.rateLimit);
			}
		}
	}
}
