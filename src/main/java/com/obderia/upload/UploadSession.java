/*
 * Drives the sending side of a transfer session. It copies the caller's file sources into
 * FileEntry snapshots and asks the server for a key in createKey, renaming duplicate names first.
 * updateFiles polls the server's file list into FileResult slots, and transferFile serves each
 * file's bytes through a StreamServer. Numeric option ids adjust the key request, and awaitBoth
 * runs the send and update tasks on separate threads and picks the result that decides the
 * outcome. Fields such as key, mode, results and expiresTime are inherited.
 */
package com.obderia.upload;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obderia.upload.core.request.RequestProcessor;
import com.obderia.upload.core.request.UpdateProcessor;
import com.belvono.proxy.StreamServer;
import com.weldavex.net.http.TransferTask;
import com.obderia.upload.core.util.ThumbnailFetcher;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadSession extends TransferSession {

	public interface FileSource {
		public Uri getUri();
		public String getFileName();
		public long getSize();
		public long getModifiedTime();
	}

	/**
	 * Holds a snapshot of a FileSource; a null name falls back to the Uri's last path segment.
	 * After construction only fileName changes, through setFileName during duplicate renaming.
	 */
	protected final class FileEntry implements FileSource {
		private Uri uri;
		String fileName;
		private long size;
		private long modifiedTime;

		public FileEntry(Uri uri, String fileName, long size, long modifiedTime) {
			assign(uri, fileName, size, modifiedTime);
		}

		public FileEntry(FileSource file) {
			this(file.getUri(), file.getFileName(), file.getSize(), file.getModifiedTime());
		}

		synchronized private void assign(Uri uri, String fileName, long size, long modifiedTime) {
			this.uri = uri;
			this.fileName = fileName != null ? fileName : uri.getLastPathSegment();
			this.size = size;
			this.modifiedTime = modifiedTime;
		}

		@Override
		final public Uri getUri() {
			return uri;
		}

		final public synchronized void setFileName(String fileName) {
			this.fileName = fileName;
		}

		@Override
		final public String getFileName() {
			return fileName;
		}

		@Override
		final public long getSize() {
			return size;
		}

		@Override
		final public long getModifiedTime() {
			return modifiedTime;
		}
	}

	/**
	 * Sent with the key request only in UPLOAD mode and only when positive.
	 */
	private int timeout = 86400;
	private boolean watch;
	private int secureLevel;
	@SuppressWarnings("unused")
	private String downloadLink;
	private long createdTime;
	private String region;
	protected List<FileEntry> fileList;
	private byte[] thumbnail;
	
	private String launcherPackageName;
	private String launcherLinkUrl;

	/**
	 * Constructs an upload session.
	 * @param context The context.
	 * @param files List of sources to be uploaded.
	 * @param mode upload scheme.
	 */
	public UploadSession(Context context, List<? extends FileSource> files, Mode mode) {
		this(context, files, mode, null);
	}

	public UploadSession(Context context, List<? extends FileSource> files, Mode mode, byte[] thumbnail) {
		this(context, files, mode, thumbnail, null);
	}

	public UploadSession(Context context, List<? extends FileSource> files, Mode mode, byte[] thumbnail, String key) {
		super(context);
		this.mode = mode;
		List<FileEntry> fileList = new ArrayList<FileEntry>(files.size());
		for (FileSource file : files) {
			// Null or empty names fail before any entry is stored.
			if (TextUtils.isEmpty(file.getFileName()))
				throw new IllegalArgumentException("FileName cannot be empty");
			fileList.add(new FileEntry(file));
		}
		this.fileList = fileList;
		this.thumbnail = thumbnail;
		this.key = key;
	}

	@Override
	public String getErrorMessage(int s) {
		switch (s) {
		case 532:
			return "ERROR_NO_REQUEST";
		default:
			return super.getErrorMessage(s);
		}
	}

	@Override
	public void setOption(int key, Object value) {
		super.setOption(key, value);
		switch (key) {
		case 4097:
			timeout = ((Integer) value).intValue();
			break;
		case 4098:
			secureLevel = ((Integer) value).intValue();
			break;
		case 4099:
			region = (String) value;
			break;
		case 4100:
			launcherPackageName = (String) value;
			break;
		case 4101:
			launcherLinkUrl = (String) value;
			break;
		case 4102:
			watch = ((Boolean) value).booleanValue();
			break;
		}
	}

	@Override
	final protected void transferFile(StreamServer server, URL url, FileResult result, long offset) throws IOException {
		// Serves bytes from offset up to the file's size; the fourth argument is the modification
		// time, which HttpTransfer turns into a Last-Modified header.
		server.serveRange(result.getUri(),
				offset,
				result.getSize(),
				result.modifiedTime,
				url);
	}

	@Override
	final protected void onFileDone(FileResult result) {
	}

	/**
	 * Waits for both the send task and the update task and returns the result
	 * of the one that settles the transfer.
	 */
	@Override
	final protected boolean awaitBoth(final TransferTask sendTask, final TransferTask updateTask) {
		// Each task gets its own single-thread executor, shut down right after submit so that its
		// thread ends when the wait finishes.
		ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
		Future<Boolean> awaitUpdate = updateExecutor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return verifyTask(updateTask);
			}
		});
		updateExecutor.shutdown();
		ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
		Future<Boolean> awaitSend = sendExecutor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return verifyTask(sendTask);
			}
		});
		sendExecutor.shutdown();

		Boolean send = null;
		Boolean update = null;
		long sendHit = 0l;

		// The send result is polled without blocking; once it is known, a null update worker gets
		// a 3-second grace period before the update is cancelled and send wins, and an update that
		// has already failed also returns send. Update is polled for up to 1 s per pass, and a
		// TRUE result wins at once and cancels send. For example, if send finishes TRUE and the
		// worker stays null, about 3 s later the method returns true. Exceptions count as FALSE,
		// and stopping returns false.
		while (!stopped.get()) {
			if (send == null) {
				try {
					send = awaitSend.get(0, TimeUnit.SECONDS);
					sendHit = System.currentTimeMillis();
				} catch (TimeoutException e) {
				} catch (Exception e) {
					send = Boolean.FALSE;
				}
			} else if (updateTask.worker == null) {
				if (System.currentTimeMillis() - sendHit > 3000L) {
					updateTask.cancel();
					try {
						awaitUpdate.get(5L, TimeUnit.SECONDS);
					} catch (Exception e) {
					}
					return send.booleanValue();
				}
			} else if (update == Boolean.FALSE) {
				return send.booleanValue();
			}

			if (update == null) {
				try {
					update = awaitUpdate.get(1, TimeUnit.SECONDS);
					if (update == Boolean.TRUE) {
						sendTask.cancel();
						try {
							awaitSend.get(5L, TimeUnit.SECONDS);
						} catch (Exception e) {
						}
						return update.booleanValue();
					}
				} catch (TimeoutException e) {
				} catch (Exception e) {
					update = Boolean.FALSE;
				}
			}
		}

		return false;
	}

	@Override
	final protected boolean updateFiles(TransferTask updateTask, String path, UpdateProcessor processor) throws IOException, JSONException {
		int attempts = 0;
		long begin = System.currentTimeMillis();
		// Re-sends up to 10 times while the server answers no_request, giving up once the elapsed
		// time passes the key lifetime: created 1000 and expires 1600 allow 600 000 ms.
		while (attempts < 10 && !stopped.get()) {
			updateTask.sendUpdate(path, null, processor);
			if (!"no_request".equals(updateTask.state)
					|| System.currentTimeMillis() - begin > (1000l * (expiresTime - createdTime))) {
				break;
			} else {
				++attempts;
			}
		}
		int oldCount = results == null ? 0 : results.length;
		int count = updateTask.getFileCount();
		if (count > 0) {
			if (count != fileList.size()) {
				Log.e(getClass().getName(), String.format("Wrong file count %s != %s", count, fileList.size()));
			}
			// Arrays.copyOf keeps existing results and truncates or pads with nulls to the
			// server's count; remote file f is paired with local entry f by index.
			if (results != null) {
				if (results.length != count) {
					results = Arrays.copyOf(results, count);
				}
			} else {
				results = new FileResult[count];
			}
			for (int f = 0; f < count; f++) {
				TransferTask.RemoteFile remoteFile = updateTask.getFile(f);
				FileEntry file = fileList.get(f);
				if (results[f] == null) {
					results[f] = new FileResult(context, file.getUri(), file.fileName,
							remoteFile.sent, remoteFile.size, remoteFile.time);
				} else {
					results[f].update(context, file.getUri(), file.fileName,
							remoteFile.sent, remoteFile.size, remoteFile.time);
				}
			}
		}
		// True only on the call that first fills an empty results array.
		return oldCount == 0 && count > 0;
	}

	@Override
	final protected void onError(int mode, int error) {
		// Error 258 is dropped while results is null or the first file's progress is 0; every
		// other error is always forwarded.
		if (error != 258
				|| results != null
				&& (results.length <= 0 || results[0].getProgress() != 0)) {
			super.onError(mode, error);
		}
	}

	@Override
	protected TransferTask createTask(String path) {
		TransferTask task = new TransferTask(context, path, createFileInfos());
		return task;
	}

	@Override
	final void handleState(String state) {
		if ("no_request".equals(state)) {
			// no_request is turned into failure 532, reported as ERROR_NO_REQUEST, before the base
			// class sees the state.
			fail(2, 532);
		}
		super.handleState(state);
	}

	@Override
	protected String modeName() {
		// HYBRID is named "upload" here.
		return mode == Mode.DIRECT ? "send" : "upload";
	}

	@Override
	protected void createKey() throws TransferError.Failure, IOException, JSONException {
		// Renaming runs only before the first results exist. Each name is checked against the
		// already-final names of the earlier files, so a.txt, a.txt, a.txt become a.txt, a-1.txt,
		// a-2.txt. A name whose only dot is at position 0 gets the suffix at its end, and if all
		// 99 suffixes clash, the name is left as it is.
		if (results == null) {
			// Give duplicate file names a numbered suffix
			for (int f = 0; f < fileList.size(); f++) {
				FileEntry file = fileList.get(f);
				String fileName = file.fileName;
				String extension;
				int dotIndex = fileName.lastIndexOf('.');
				if (dotIndex > 0) {
					extension = fileName.substring(dotIndex);
					fileName = fileName.substring(0, dotIndex);
				} else {
					extension = "";
				}
				for (int n = 0; n < 100; n++) {
					String candidate = n == 0 ? file.fileName
							: String.format("%s-%d%s", fileName, n, extension);
					boolean conflict = false;
					for (int c = 0; c < f; c++) {
						if (candidate.equals(fileList.get(c).fileName)) {
							conflict = true;
							break;
						}
					}
					if (conflict) {
						// try the next suffix
					} else {
						if (n > 0) {
							file.setFileName(candidate);
						}
						break;
					}
				}
			}
		}

		JSONObject request = new JSONObject();
		if (key != null) {
			request.put("key", key);
		}
		request.put("region", region);
		if (launcherPackageName != null) {
			request.put("launcher_package_name", launcherPackageName);
		}
		if (launcherLinkUrl != null) {
			request.put("launcher_link_url", launcherLinkUrl);
		}
		request.put("watch", watch);
		String modeString = null;
		switch (mode) {
		case DIRECT:
			modeString = "direct";
			break;
		case UPLOAD:
			modeString = "upload";
			break;
		case HYBRID:
			modeString = "hybrid";
			break;
		}
		request.put("mode", modeString);
		if (timeout > 0 && mode == Mode.UPLOAD) {
			request.put("timeout", timeout);
		}
		if (secureLevel > 0) {
			request.put("secure", secureLevel);
		}
		JSONArray files = new JSONArray();
		for (FileEntry file : fileList) {
			JSONObject fileJson = new JSONObject();
			fileJson.put("name", file.fileName);
			fileJson.put("size", file.getSize());
			files.put(fileJson);
		}
		request.put("file", files);
		URL keyUrl = null;
		// An existing key is updated at key/update/<encoded key>; without one, a new key is
		// created.
		if (key != null) {
			keyUrl = new URL(baseUrl, "key/update/" + URLEncoder.encode(key, "UTF-8"));
		} else {
			keyUrl = new URL(baseUrl, "key/create");
		}
		JSONObject response = httpRequest.requestWithProcessors(keyUrl, request, new RequestProcessor[0]);
		// Every field is overwritten from the response, so a missing region becomes null; a
		// missing key fails with 514.
		key = response.optString("key", null);
		region = response.optString("region", null);
		downloadLink = response.optString("link", null);
		server = response.optString("server", null);
		expiresTime = response.optLong("expires_time", 0);
		createdTime = response.optLong("created_time", 0);
		if (key == null) {
			throw new TransferError.Failure(514);
		}
		final String thumbnailUrl = response.optString("thumbnail_url", null);
		// The thumbnail bytes and URL go to ThumbnailFetcher on a separate thread; its errors are
		// only printed and do not affect key creation.
		if (thumbnailUrl != null && thumbnail != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ThumbnailFetcher.fetch(new URL(thumbnailUrl), thumbnail);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Follows fileList order and uses the current names, so tasks created after createKey carry
	 * the renamed names.
	 */
	protected final TransferTask.FileInfo2[] createFileInfos() {
		TransferTask.FileInfo2[] fileInfos = new TransferTask.FileInfo2[fileList.size()];
		for (int f = 0; f < fileInfos.length; f++) {
			FileEntry file = fileList.get(f);
			fileInfos[f] = new TransferTask.FileInfo2(file.fileName, file.getSize(), file.getModifiedTime());
		}
		return fileInfos;
	}

	@Override
	public void run() {
		super.run();
	}
}
