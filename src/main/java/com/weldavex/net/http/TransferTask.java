/*
 * Drives one file-transfer session with a server. Each sendUpdate posts the transfer key, state,
 * local file list and black list to the action endpoint, then reads back the remote files, the
 * server's state and the transfer options. The reply state steers the worker: on "transfer" a
 * BatchTransfer is created once and given the rate limit, and on "cancel" or "fail" it is
 * cancelled and dropped. setUrl must come before sendUpdate, because the endpoint and the URL
 * placeholders are resolved against it, and close or cancel stop both the HTTP request and the
 * worker.
 */
package com.weldavex.net.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obderia.upload.core.request.RequestProcessor;
import com.belvono.proxy.BatchTransfer;
import com.belvono.proxy.LocalHttpServer;
import com.belvono.proxy.ParallelTransfer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferTask extends HttpRequest {

	/**
	 * Values of mode: normal is the default, passive comes from the server's passive flag, and
	 * serverIp applies when the first file URL carries the server placeholder; values returns a
	 * copy so callers cannot change the array.
	 */
	public static final class TransferMode {
		public static final int normal = 1;
		public static final int passive = 2;
		public static final int serverIp = 3;
		private static final int[] modes = new int[] {normal, passive, serverIp};
		public static int[] values() {
			return modes.clone();
		}

		protected TransferMode() {
		}
	}
	
	public static class FileInfo2 {
		public final String name;
		public final long size;
		public final long time;
		
		public FileInfo2(String name, long size, long time) {
			this.name = name;
			this.size = size;
			this.time = time;
		}
	}
	
	/**
	 * Equality compares every field, including the URL and the sent count.
	 */
	public static final class RemoteFile extends FileInfo2 {
		public final String url;
		public final long sent;
		
		public RemoteFile(String name, String url, long size, long sent, long time) {
			super(name, size, time);
			this.url = url;
			this.sent = sent;
		}
		
		@Override
		public final boolean equals(Object obj) {
			return obj instanceof RemoteFile
					&& url.equals(((RemoteFile)obj).url)
					&& name.equals(((RemoteFile)obj).name)
					&& size == ((RemoteFile)obj).size
					&& sent == ((RemoteFile)obj).sent
					&& time == ((RemoteFile)obj).time;
		}		
	}
	
	private String action;
	private String transferKey;
	protected FileInfo2[] localFiles;
	
	private long startTime;
	private Context context;
	private long bandwidth;
	private URL serverUrl;
	public RemoteFile[] files;
	/**
	 * One entry per remote file, kept the same length as files by sendUpdate.
	 */
	public long[] progress = new long[0];
	public boolean direct;
	public boolean failed;
	public BatchTransfer worker;
	public boolean stopped;
	public Set<String> blackList = new HashSet<String>();
	public boolean noRetry;
	public String peerDeviceId;
	public long duration;
	public boolean parallel;
	public int parallelNumber;
	public String state;
	public int mode = TransferMode.normal;
	
	public TransferTask(Context context, String key) {
		this(context, key, false);
	}

	/**
	 * The action is the endpoint path resolved against serverUrl: "query" when polling, else
	 * "recv".
	 */
	public TransferTask(Context context, String key, boolean poll) {
		this.context = context;
		transferKey = key;
		action = poll ? "query" : "recv";
	}
		
	public TransferTask(Context context, String key, FileInfo2[] localFiles) {
		this.context = context;
		transferKey = key;
		action = "send";
		this.localFiles = localFiles;
	}
	
	private RemoteFile[] parseFiles(JSONArray fileArray) throws JSONException {
		RemoteFile[] files = new RemoteFile[fileArray.length()];

		for (int i = 0; i < fileArray.length(); i++) {
			JSONObject jsonFile = (JSONObject)fileArray.get(i);
			String rawUrl = jsonFile.optString("url", null);
			String url = rawUrl;
			if (rawUrl != null) {
				if (rawUrl.contains("{SERVER_IP}")) {
					url = rawUrl.replace("{SERVER_IP}", serverUrl.getPort() == -1 ? serverUrl.getHost() : serverUrl.getHost() + ":" + serverUrl.getPort());
				}
				else if(rawUrl.contains("{SERVER_ONLY_IP}")) {
					url = rawUrl.replace("{SERVER_ONLY_IP}", serverUrl.getHost());
				}
			}
			// name is required and throws if absent; size and sent default to -1 and time to 0.
			files[i] = new RemoteFile(
				jsonFile.getString("name"),
				url,
				jsonFile.optLong("size", -1),
				jsonFile.optLong("sent", -1),
				jsonFile.optLong("time", 0)
			);
		}

		return files;
	}

	/**
	 * The index is not checked, so an out-of-range i throws.
	 */
	public final RemoteFile getFile(int i) {
		return files != null ? files[i] : null;
	}
	
	/**
	 * Stops the worker as well as any HTTP request in progress.
	 */
	@Override
	public final void close() {
		super.close();
		if (worker != null)
			worker.cancel();
	}
	
	/**
	 * Kept so a worker created later by sendUpdate gets the same limit.
	 */
	public final void setBandwidth(long bandwidth) {
		this.bandwidth = bandwidth;
		if (worker != null)
			worker.setRateLimit(bandwidth);
	}
	
	/**
	 * A malformed address is logged and the previous URL is kept.
	 */
	public final void setUrl(String targetHost) {
		try {
			serverUrl = new URL(targetHost);
		} catch (MalformedURLException e) {
			Log.e(getClass().getName(), "Wrong url: " + targetHost);
		}
	}	
	
	public void sendUpdate(String state, String cause, RequestProcessor processor)
			throws IOException, JSONException {
		JSONObject json = new JSONObject();
		
		json.put("key", transferKey);
		json.put("parallel_transfer", parallel);
		// A null state is sent as "transfer".
		json.put("state", state == null ? "transfer" : state);
		if (!TextUtils.isEmpty(cause))
			json.put("cause", cause);
		
		if (task != null)
			json.put("device_id", task.getDeviceId());
		
		if (direct)
			json.put("mode", "direct");
		if (noRetry)
			json.put("no_retry", noRetry);
		
		if (localFiles != null) {
			JSONArray files = new JSONArray();
			for (FileInfo2 file : localFiles) {
				JSONObject entry = new JSONObject();
				entry.put("name", file.name);
				entry.put("size", file.size);
				entry.put("time", file.time);
				files.put(entry);
			}
			json.put("file", files);
		}
		
		if (blackList.size() > 0) {
			JSONArray array = new JSONArray();
			for (String item : blackList)
				array.put(item);
			json.put("black_list", array);
		}		
		
		json = requestWithProcessors(new URL(serverUrl, action), json, processor);

		// Cleared first so a reply without a file list leaves getFileCount at 0.
		files = null;
		
		if (!json.isNull("file")) {
			JSONArray fileArray = json.getJSONArray("file");
			files = parseFiles(fileArray);
			// copyOf pads new entries with 0 or drops extra ones, then each is capped by the
			// server's sent count: local progress 500 with sent 300 becomes 300.
			progress = Arrays.copyOf(progress, files.length);
			for (int i = 0; i < progress.length; i++)
				progress[i] = Math.min(progress[i], files[i].sent);
			if (fileArray.length() > 0) {
				// Mode is read from the raw first URL, so a {SERVER_IP} placeholder overrides the
				// passive flag; an empty list keeps the earlier mode.
				mode = json.optBoolean("passive", false) ?
						TransferMode.passive : TransferMode.normal;
				String fileUrl = ((JSONObject)fileArray.get(0)).optString("url", "");
				if (fileUrl.contains("{SERVER_IP}"))
					mode = TransferMode.serverIp;
			}
		}
		
		this.state = json.optString("state", null);
		noRetry = json.optBoolean("no_retry", false);
		parallel = json.optBoolean("parallel_transfer", false);
		parallelNumber = json.optInt("parallel_number", 5);
		if (json.has("key"))
			transferKey = json.getString("key");
		if (json.has("peer_device_id"))
			peerDeviceId = json.getString("peer_device_id");
		// Set only on a move into failure: the reply says "fail" while the state that was sent was
		// not "fail".
		failed = !"fail".equals(state) && "fail".equals(this.state);
		if ("transfer".equals(this.state)) {
			// The worker is made once, on the first "transfer" reply, which also starts the clock
			// that duration is measured from.
			if (worker == null) {
				startTime = System.currentTimeMillis();
				if (mode == TransferMode.passive)
					worker = new LocalHttpServer(context);
				else
					worker = new ParallelTransfer(context);
			}
			worker.setRateLimit(bandwidth);
		} else if ("complete".equals(this.state)) {
			duration = System.currentTimeMillis() - startTime;
		} else if ("cancel".equals(this.state) || "fail".equals(this.state)) {
			// The worker is cancelled and its reference dropped.
			if (worker != null)
				worker.cancel();
			worker = null;
		}
	}
	
	public final void setLocalFiles(FileInfo2[] files) {
		localFiles = files;
	}
	
	public final void cancel() {
		stopped = true;
		close();
	}
	
	public void sendState(String state) throws IOException, JSONException {
		sendStateCause(state, null);
	}
	
	public final void sendStateCause(String state, String cause)
			throws IOException, JSONException {
		sendUpdate(state, cause, new RequestProcessor());
	}
	
	public final int getFileCount() {
		return files == null ? 0 : files.length;
	}
}
