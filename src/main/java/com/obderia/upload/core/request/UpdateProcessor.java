package com.obderia.upload.core.request;

import com.obderia.upload.FileResult;
import com.obderia.upload.TransferSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the session's per-file byte counts ("progress") to a state update, so the server can tell
 * the peer how far this side has come.
 */
public class UpdateProcessor extends RequestProcessor {

	private final TransferSession session;

	public UpdateProcessor(TransferSession session) {
		this.session = session;
	}

	@Override
	public void process(JSONObject request) throws JSONException {
		FileResult[] results = session.getResults();
		if (results != null) {
			JSONArray progress = new JSONArray();
			for (FileResult result : results) {
				progress.put(result.getProgress());
			}
			request.put("progress", progress);
		}
	}
}
