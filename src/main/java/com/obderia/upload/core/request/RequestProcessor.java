package com.obderia.upload.core.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds fields to a request body just before it is sent. The plain processor adds nothing.
 */
public class RequestProcessor {

	public void process(JSONObject request) throws JSONException {
	}
}
