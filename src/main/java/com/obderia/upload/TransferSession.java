package com.obderia.upload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvono.proxy.BatchTransfer;
import com.belvono.proxy.StreamServer;
import com.common.Prefs;
import com.obderia.upload.core.request.UpdateProcessor;
import com.weldavex.net.http.HttpRequest;
import com.weldavex.net.http.TransferTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * One transfer under a key, run on its own thread. As it stands it receives: the files listed
 * under the key are written into a download folder through a TransferTask in "recv" mode.
 * UploadSession extends it for the sending side.
 *
 * The listener hears, on the main thread, (state, detail, value):
 * 10/2571 the key (String), 10/2574 the file list (FileResult[]), 100 progress of one file
 * (FileResult), 1/257 finished, 1/258 cancelled, 2/code an error (553 network, 532 key,
 * 533 download folder, 514 no key from the server).
 *
 * The server's address is the "SENDANYWHERE_BASE_URL" setting (the app's default SharedPreferences).
 */
public class TransferSession implements Runnable {

	public interface OnTaskListener {
		void onNotify(int state, int detail, Object value);
	}

	private static final String DEFAULT_BASE_URL = "https://api.sendanywhere.example/v1/";

	private static String apiKey;

	protected final Context context;
	protected Mode mode = Mode.DIRECT;
	protected String key;
	protected URL baseUrl;
	protected String server;
	protected long expiresTime;
	protected FileResult[] results;
	protected final AtomicBoolean stopped = new AtomicBoolean();
	protected final HttpRequest httpRequest = new HttpRequest();

	private final DeviceIdentityStore identity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<TransferTask> tasks = new CopyOnWriteArrayList<TransferTask>();
	private File downloadDir;
	private OnTaskListener listener;
	private int errorState;
	private volatile int error;

	/**
	 * Sets the API key every later request sends.
	 */
	public static void init(String key) {
		apiKey = key;
	}

	public TransferSession(Context context) {
		this.context = context;
		identity = new DeviceIdentityStore(context);
		if (identity.getDeviceId() == null) {
			identity.setDeviceCredentials(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		}
		httpRequest.apiKey = apiKey;
		httpRequest.setTask(identity);
		String url = Prefs.getString(context, "SENDANYWHERE_BASE_URL", DEFAULT_BASE_URL);
		try {
			baseUrl = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Wrong url: " + url, e);
		}
	}

	/**
	 * A session receiving the files sent under key into downloadDir.
	 */
	public TransferSession(Context context, String key, File downloadDir) {
		this(context);
		this.key = key;
		this.downloadDir = downloadDir;
	}

	public final void setOnTaskListener(OnTaskListener listener) {
		this.listener = listener;
	}

	public final FileResult[] getResults() {
		return results;
	}

	public final void start() {
		new Thread(this, "transfer-" + modeName()).start();
	}

	public final void cancel() {
		stopped.set(true);
		httpRequest.close();
		for (TransferTask task : tasks) {
			task.cancel();
		}
	}

	public String getErrorMessage(int s) {
		switch (s) {
		case 514:
			return "ERROR_NO_KEY";
		case 532:
			return "ERROR_WRONG_KEY";
		case 533:
			return "ERROR_WRONG_DOWNLOAD_PATH";
		case 553:
			return "ERROR_SERVER_NETWORK";
		default:
			return "ERROR_UNKNOWN";
		}
	}

	/**
	 * The receiving session has no options of its own.
	 */
	public void setOption(int key, Object value) {
	}

	protected String modeName() {
		return "recv";
	}

	/**
	 * Receiving needs a key and a folder it can write; the key itself was made by the sender.
	 */
	protected void createKey() throws TransferError.Failure, IOException, JSONException {
		if (key == null || key.trim().length() == 0) {
			throw new TransferError.Failure(532);
		}
		if (downloadDir == null || !(downloadDir.isDirectory() || downloadDir.mkdirs()) || !downloadDir.canWrite()) {
			throw new TransferError.Failure(533);
		}
	}

	protected TransferTask createTask(String path) {
		return new TransferTask(context, path);
	}

	/**
	 * Sends one state update and, the first time the server lists files, makes one result per file
	 * in the download folder. True when the results were made by this call.
	 */
	protected boolean updateFiles(TransferTask updateTask, String path, UpdateProcessor processor) throws IOException, JSONException {
		updateTask.sendUpdate(path, null, processor);
		int count = updateTask.getFileCount();
		if (results != null || count == 0) {
			return false;
		}
		FileResult[] files = new FileResult[count];
		for (int f = 0; f < count; f++) {
			TransferTask.RemoteFile remoteFile = updateTask.getFile(f);
			String name = new File(remoteFile.name).getName();
			if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
				throw new IOException("Wrong file name: " + remoteFile.name);
			}
			Uri uri = Uri.fromFile(new File(downloadDir, name));
			files[f] = new FileResult(context, uri, name, 0, remoteFile.size, remoteFile.time);
		}
		results = files;
		return true;
	}

	protected void transferFile(StreamServer server, URL url, FileResult result, long offset) throws IOException {
		server.prepareFile(url, result.getUri(), offset);
	}

	protected void onFileDone(FileResult result) {
		result.setProgress(result.getSize());
		notifyListener(100, 0, result);
	}

	/**
	 * Receiving runs the transfer task alone.
	 */
	protected boolean awaitBoth(TransferTask sendTask, TransferTask updateTask) {
		return verifyTask(sendTask);
	}

	/**
	 * Follows one task's states until the server reports "complete" (true), or the peer gives up,
	 * the task stops or a request fails (false). On "transfer" the task's worker moves every file
	 * and the task then reports "complete"; on other states it asks again.
	 */
	protected boolean verifyTask(TransferTask task) {
		try {
			while (!stopped.get() && !task.stopped && error == 0) {
				if ("complete".equals(task.state)) {
					return true;
				}
				if ("transfer".equals(task.state) && task.worker != null && results != null) {
					BatchTransfer worker = task.worker;
					final Map<String, FileResult> byUrl = new HashMap<String, FileResult>();
					for (int f = 0; f < task.getFileCount() && f < results.length; f++) {
						URL url = new URL(task.getFile(f).url);
						byUrl.put(url.toString(), results[f]);
						transferFile(worker, url, results[f], Math.max(task.progress[f], 0));
					}
					worker.setListener(new StreamServer.TransferListener() {
						private long lastNotice;

						@Override
						public void onTransfer(URL url, Uri dst, long start, long length, int state) {
							FileResult result = byUrl.get(url.toString());
							if (result == null) {
								return;
							}
							result.setProgress(start);
							long now = System.currentTimeMillis();
							if (state != StreamServer.TransferState.PROGRESS || now - lastNotice > 500) {
								lastNotice = now;
								notifyListener(100, state, result);
							}
						}
					});
					worker.execute(task.parallelNumber);
					for (FileResult result : byUrl.values()) {
						onFileDone(result);
					}
					task.sendUpdate("complete", null, new UpdateProcessor(this));
				} else {
					task.sendUpdate(null, null, new UpdateProcessor(this));
				}
				handleState(task.state);
			}
		} catch (IOException e) {
			if (!stopped.get() && !task.stopped) {
				Log.e(getClass().getName(), "transfer failed", e);
				fail(2, 553);
			}
		} catch (JSONException e) {
			fail(2, 553);
		}
		return false;
	}

	/**
	 * States from the server that end the session: the peer cancelled or failed, or the key is
	 * unknown.
	 */
	void handleState(String state) {
		if ("cancel".equals(state)) {
			fail(1, 258);
		} else if ("fail".equals(state)) {
			fail(2, 553);
		} else if ("invalid_key".equals(state)) {
			fail(2, 532);
		}
	}

	/**
	 * Keeps the first failure only; the session ends with it.
	 */
	protected final void fail(int state, int code) {
		if (error == 0) {
			errorState = state;
			error = code;
			Log.e(getClass().getName(), modeName() + " " + key + ": " + getErrorMessage(code));
		}
	}

	protected void onError(int mode, int error) {
		notifyListener(mode, error, getErrorMessage(error));
	}

	private TransferTask prepareTask(TransferTask task) {
		task.setUrl(server != null ? server : baseUrl.toString());
		task.apiKey = apiKey;
		task.setTask(identity);
		tasks.add(task);
		if (stopped.get()) {
			task.cancel();
		}
		return task;
	}

	private void notifyListener(final int state, final int detail, final Object value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onNotify(state, detail, value);
				}
			}
		});
	}

	@Override
	public void run() {
		TransferTask task = null;
		boolean done = false;
		try {
			createKey();
			notifyListener(10, 2571, key);
			task = prepareTask(createTask(key));
			TransferTask updateTask = prepareTask(new TransferTask(context, key, true));
			if (updateFiles(task, null, new UpdateProcessor(this))) {
				notifyListener(10, 2574, results);
			}
			handleState(task.state);
			done = error == 0 && !stopped.get() && awaitBoth(task, updateTask);
		} catch (TransferError.Failure e) {
			fail(2, e.getCode());
		} catch (IOException e) {
			if (!stopped.get()) {
				Log.e(getClass().getName(), "request failed", e);
				fail(2, 553);
			}
		} catch (JSONException e) {
			fail(2, 553);
		}
		if (done) {
			notifyListener(1, 257, results);
		} else {
			// The server hears why, so the peer stops waiting.
			if (task != null) {
				try {
					task.sendStateCause(error != 0 ? "fail" : "cancel", error != 0 ? getErrorMessage(error) : null);
				} catch (Exception e) {
					Log.e(getClass().getName(), "state not sent", e);
				}
			}
			if (error != 0) {
				onError(errorState, error);
			} else {
				onError(1, 258);
			}
		}
		for (TransferTask t : tasks) {
			t.close();
		}
	}
}
