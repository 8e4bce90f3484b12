/*
 * Posts JSON to an HTTP endpoint and parses the JSON reply. request and requestWithProcessors add
 * optional fields, pass the body through transmit, and turn the trimmed reply into a JSONObject.
 * transmit opens a new HttpURLConnection per call, sets fixed client headers, an Authorization
 * header taken from the task and any extra headers, writes the body and reads the whole response.
 * The closed flag, shared with close, lets a close from elsewhere abort a call in progress, and
 * transmit disconnects once the response is read or reading fails.
 */
package com.weldavex.net.http;

import android.text.TextUtils;
import android.util.Base64;

import com.obderia.upload.FileExtensions;
import com.obderia.upload.core.request.RequestProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
	public long taskTime;
	public boolean getRequest = false;
	public String apiKey;
	public int responseCode;
	public int readTimeout;
	
	private HttpURLConnection connection;
	/**
	 * True while no transmit is running; transmit clears it and close sets it, so a close is
	 * noticed at the checks after connect and after the response code.
	 */
	private AtomicBoolean closed = new AtomicBoolean(true);
	private Map<String, String> headers = new HashMap<>();
	protected FileExtensions task;
	
	public final void setTask(FileExtensions task) {
		this.task = task;
	}
	
	public final void addHeader(String key, String value) {
		headers.put(key, value);
	}
	
	/**
	 * A null body becomes an empty object, and a non-zero taskTime is added as task_time before
	 * sending.
	 */
	private String sendRequest(URL url, JSONObject json) throws IOException, JSONException {
		if (json == null)
			json = new JSONObject();
		
		if (taskTime != 0)
			json.put("task_time", taskTime);
		
		String data = json.toString();
		getClass().getName();
		String.format("request %s [%s] => %s", url.toString(), task == null ? 
				"" : (task.getAccessToken()==null?task.getDeviceId():task.getAccessToken()), data);
		
		data = transmit(url, data).trim();
		
		getClass().getName();
		String.format("response %s => %s", url.toString(), data);
		
		return data;
	}
	
	public String transmit(URL url, String data) throws IOException {
		responseCode = 0;
		
		closed.set(false);
		connection = (HttpURLConnection)url.openConnection();
		connection.setConnectTimeout(10000);
		// readTimeout is in seconds; zero or less leaves the connection's default.
		if (readTimeout > 0)
			connection.setReadTimeout(readTimeout * 1000);
		connection.setDoInput(true);
		
		connection.setRequestProperty("User-Agent", "paprika/1.0");
		connection.setRequestProperty("Paprika-Key", apiKey);
		connection.setRequestProperty("Content-Type", "application/json");
		
		// A bearer access token takes precedence; Basic auth is used only when both device id and
		// password are non-empty.
		if (task != null) {
			if (!TextUtils.isEmpty(task.getAccessToken())) {
				connection.setRequestProperty("Authorization", "Bearer " + task.getAccessToken());
			} else if (!TextUtils.isEmpty(task.getDeviceId()) && !TextUtils.isEmpty(task.getPassword())) {
				//Basic authentication
				String authHeader = task.getDeviceId() + ":" + task.getPassword();
				// NO_WRAP keeps the encoded credentials on one line, as a header value requires.
				authHeader = Base64.encodeToString(authHeader.getBytes(),Base64.NO_WRAP);
				connection.setRequestProperty("Authorization", "Basic " + authHeader);
			}
		}
		
		// Added after the defaults, so an extra header with the same name replaces the default
		// value.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}

		// With getRequest true the method stays the default and no body is written, since output
		// is only enabled here.
		if (!getRequest) {
			connection.setRequestMethod("POST");
			if (data != null) {
				connection.setDoOutput(true);
			}
		}
		connection.connect();
		
		if (closed.get()) {
			close();
			throw new IOException("received close event.");
		}
		
		try {
			if (connection.getDoOutput()) {
				OutputStream out = connection.getOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(out);
				try {
					writer.write(data);
				} finally {
					writer.close();
				}
			}
			
			// Stored before reading, so the field holds the status even when getInputStream later
			// throws for an error status.
			responseCode = connection.getResponseCode();
			getClass().getName();
			new StringBuilder("response code => ").append(responseCode);
			
			if (closed.get()) {
				close();
				throw new IOException("received close event.");
			}
			
			StringWriter buffer = new StringWriter();
			Reader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			
			int     n = 0;
			char[]  cbuf = new char[8192];
			
			try {
				while (n != -1) {
					n = reader.read(cbuf);
					if (n != -1) {
						buffer.write(cbuf, 0, n);
					}
				}
			} catch (NullPointerException e) {
				// Both runtime errors are rethrown as IOException so callers handle a single
				// failure type.
				throw new IOException(e.getMessage());
			} catch (IllegalStateException e) {
				throw new IOException(e.getMessage());
			} finally {
				reader.close();
			}
			
			return buffer.toString();
		} finally {
			// Runs after success or failure inside this block, setting closed and disconnecting.
			close();
		}
	}
	
	public final JSONObject request(URL url, JSONObject json)
			throws IOException, JSONException {
		String data = sendRequest(url, json);
		JSONObject result;

		// The reply was trimmed, so a whitespace-only body also yields an empty object.
		if (data.length() > 0) {
			try {
				result = new JSONObject(data);
			} catch (JSONException e) {
				getClass().getName();
				throw e;
			}
		} else {
			result = new JSONObject();
		}
		
		return result;
	}
	
	/**
	 * Each non-null processor edits the same object in order before it is sent; a null body is
	 * replaced with an empty object as soon as there is a processor to call.
	 */
	public final JSONObject requestWithProcessors(URL url, JSONObject jsonData, RequestProcessor... processorList)
			throws IOException, JSONException {
		JSONObject data = jsonData;
		for (RequestProcessor p : processorList) {
			if (data == null) 
				data = new JSONObject();
			if (p != null)
				p.process(data);
		}
		
		return request(url, data);
	}
	
	/**
	 * Does nothing before the first transmit; afterwards it marks the request closed so a running
	 * transmit throws at its next check.
	 */
	public void close() {
		if (connection != null) {
			closed.set(true);
			connection.disconnect();
		}
	}
}
