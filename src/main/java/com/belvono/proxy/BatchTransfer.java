/*
 * Collects transfer requests instead of carrying them out: serveRange and prepareFile each append
 * a TransferItem to the shared items list, and execute later hands the whole queue to the
 * subclass's runTransfers with a thread count. The queue is cleared under its own lock once
 * runTransfers returns or throws, so a failed batch is never replayed by the next execute.
 */
package com.belvono.proxy;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

abstract public class BatchTransfer extends StreamServer {

	protected final class TransferItem {
		URL url;
		Uri uri;
		long startOffset;
		long endOffset;
		long totalLength;
		boolean ranged = false;

		public TransferItem(URL url, Uri uri, long startOffset) {
			this.url = url;
			this.uri = uri;
			this.startOffset = startOffset;
		}

		/**
		 * This constructor marks the item as ranged, which ParallelTransfer uses to choose
		 * serveRange; the three-argument form leaves ranged false and endOffset and totalLength at
		 * zero, which selects prepareFile instead.
		 */
		public TransferItem(URL url, Uri uri, long startOffset, long endOffset, long totalLength) {
			this.ranged = true;
			this.url = url;
			this.uri = uri;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.totalLength = totalLength;
		}
	}

	protected final List<TransferItem> items = new ArrayList<TransferItem>();

	/**
	 * Constructs a transfer that queues items and runs them as a batch.
	 * @param context The context.
	 */
	public BatchTransfer(Context context) {
		super(context);
	}

	protected abstract void runTransfers(int i) throws IOException;

	@Override
	public final void serveRange(Uri uri, long start, long end, long totalLength, URL url) {
		items.add(new TransferItem(url, uri, start, end, totalLength));
	}

	@Override
	public final void prepareFile(URL url, Uri uri, long offset) {
		items.add(new TransferItem(url, uri, offset));
	}

	final public void execute(int threadCount) throws IOException {
		try {
			runTransfers(threadCount);
		} finally {
			synchronized (items) {
				items.clear();
			}
		}
	}
}
