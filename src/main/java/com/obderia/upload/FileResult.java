package com.obderia.upload;

import android.content.Context;
import android.net.Uri;

import com.weldavex.file.util.UriFileHelper;

/**
 * One file of a transfer as this side sees it: the local URI, the name, the bytes moved so far and
 * the size. The server counts time in seconds; modifiedTime is in milliseconds.
 */
public class FileResult {
	private Uri uri;
	private String fileName;
	private volatile long progress;
	private long size;
	long modifiedTime;

	public FileResult(Context context, Uri uri, String fileName, long sent, long size, long time) {
		update(context, uri, fileName, sent, size, time);
	}

	/**
	 * A missing time (0) falls back to the local file's own modified time.
	 */
	public void update(Context context, Uri uri, String fileName, long sent, long size, long time) {
		this.uri = uri;
		this.fileName = fileName;
		this.progress = Math.max(sent, 0);
		this.size = size;
		this.modifiedTime = time > 0 ? time * 1000 : UriFileHelper.getLastModified(context, uri);
	}

	void setProgress(long progress) {
		this.progress = progress;
	}

	public Uri getUri() {
		return uri;
	}

	public String getFileName() {
		return fileName;
	}

	public long getProgress() {
		return progress;
	}

	public long getSize() {
		return size;
	}
}
