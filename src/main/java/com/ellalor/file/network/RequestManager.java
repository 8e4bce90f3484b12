/*
 * Holds one Volley RequestQueue for the app, built from the application context on first use.
 * Requests added through it get a tag and, when they are still on Volley's default timeout, a 3000
 * ms timeout with one retry.
 */
package com.ellalor.file.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ellalor.file.filemanager.BaseApplication;

public class RequestManager {

    private static final String TAG = RequestManager.class.getSimpleName();

    // Singleton.
    private static RequestManager instance;

    // Context.
    private Context context;

    // RequestQueue to hold the request queue used by Volley.
    private RequestQueue requestQueue;

    private static final Integer timeoutMs = 3000;
    private static final Integer retryCount = 0;

    private RequestManager() {
        this.context = BaseApplication.getAppContext();
        requestQueue = getRequestQueue();
    }

    /**
     * Creates the instance on the first call and returns the same one after that.
     */
    public static RequestManager getInstance() {
        if (instance == null)
            instance = new RequestManager();

        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // Only requests still on the default timeout are changed; the 30000 ms request from
        // ApiRequests keeps its own policy.
        if (req.getTimeoutMs() == DefaultRetryPolicy.DEFAULT_TIMEOUT_MS) {
            req.setRetryPolicy(new DefaultRetryPolicy(
                    timeoutMs, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
        }
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, null);
    }

    /**
     * requestQueue is set in the constructor, so it is non-null here.
     */
    public void clearCache() {
        requestQueue.getCache().clear();
    }
}
