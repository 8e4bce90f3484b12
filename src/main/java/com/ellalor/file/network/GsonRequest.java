/*
 * A Volley request that hands the raw response body, decoded to text, to a RequestCallback along
 * with the RequestType given at construction. parseNetworkResponse decodes the bytes on a worker
 * thread. Volley then passes the result to deliverResponse or, on failure, to deliverError, and
 * both forward it to the callback.
 */
package com.ellalor.file.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {
    private final Gson gson = new Gson();
    private final Class<T> responseClass;
    private final RequestCallback listener;
    private Map<String, String> headers = new HashMap<>();
    private RequestType requestType;

    public GsonRequest(int method, String url, Class<T> responseClass,
                       RequestCallback listener, RequestType requestType) {
        super(method, url, null);
        this.responseClass = responseClass;
        this.listener = listener;
        this.requestType = requestType;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Writes into the same map on every call, so the map holds just this one header.
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected void deliverResponse(T response) {
        // Receives the String made by parseNetworkResponse, so toString() is the body text.
        listener.onSuccess(requestType,response.toString());
    }

    @Override
    public void deliverError(VolleyError error) {
        error.printStackTrace();
        // Sends error.toString(), which is the error class name with its message, not just the
        // message.
        listener.onError(requestType,error.toString());
    }

    @Override
    public boolean isCanceled() {
        return super.isCanceled();
    }

    @Override
    public Response.ErrorListener getErrorListener() {
        return super.getErrorListener();
    }

    // The raw response body is delivered as a string
    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        Response parsed;
        try {
            // The charset comes from the Content-Type header, with Volley's default when none is
            // given.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // Cache headers are parsed so Volley can cache the body as the server's directives
            // allow.
            parsed = Response.success(json,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Each failure is reported to the listener here and is also returned as a ParseError.
            listener.onError(requestType,""+new ParseError(e));
            parsed = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            listener.onError(requestType,""+new ParseError(e));
            parsed = Response.error(new ParseError(e));
        }catch (Exception e) {
            e.printStackTrace();
            listener.onError(requestType,""+new ParseError(e));
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }
}
