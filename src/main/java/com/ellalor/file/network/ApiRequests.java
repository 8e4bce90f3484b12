/*
 * Builds GET requests for the web API and queues them on the shared RequestManager. Every outcome
 * goes to the RequestCallback given to the constructor, tagged with a RequestType so one callback
 * can tell the three calls apart. The base address comes from the "API_BASE_URL" preference and is
 * read on each call.
 */
package com.ellalor.file.network;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.common.Logger;
import com.common.Prefs;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.api.CleanerObject;
import com.ellalor.file.models.api.MoreObject;

import org.json.JSONObject;

public class ApiRequests {

    private RequestCallback listener;

    public ApiRequests(RequestCallback listener) {
        this.listener = listener;
    }

    // The web API's address: the "API_BASE_URL" setting when set, else the maker's server
    private static String baseUrl(){
        return Prefs.getString(BaseApplication.getAppContext(),"API_BASE_URL","http://linkapp.service.example/");
    }

    /**
     * The body reaches listener.onSuccess as text tagged CLEAN_REQUEST; because the request keeps
     * the default retry policy, RequestManager gives it a 3000 ms timeout.
     */
    public void fetchCleanRequest(){
        String url=baseUrl()+"linkapp.php?app_id=YOUR_APP_ID";
        GsonRequest<CleanerObject> gsonRequest = new GsonRequest<CleanerObject>(Request.Method.GET,url,CleanerObject.class,listener,RequestType.CLEAN_REQUEST);
        RequestManager.getInstance().addToRequestQueue(gsonRequest);
    }

    /**
     * Same flow as fetchCleanRequest, tagged MORE_REQUEST.
     */
    public void fetchMoreRequest(){
        String url=baseUrl()+"moreapp.php?app_id=YOUR_APP_ID";
        GsonRequest<MoreObject> gsonRequest = new GsonRequest<MoreObject>(Request.Method.GET,url,MoreObject.class,listener,RequestType.MORE_REQUEST);
        RequestManager.getInstance().addToRequestQueue(gsonRequest);
    }

    /**
     * Has its own fallback base when the preference is unset; each value is URI-encoded before
     * being joined into the query string.
     */
    public void verifyResetCode(String appName,String resetMail, String resetCode){
        String api_url=Prefs.getString(BaseApplication.getAppContext(),"API_BASE_URL","http://emailapi.service.example/")+"misc_api.php?";//api url: the "API_BASE_URL" setting when set
        String function_id="function_id=1";//api function_id - this will be 1
        String app_name="&app_name="+Uri.encode(appName);//app_name
        String reset_mail="&reset_mail="+Uri.encode(resetMail);//mail to reset
        String reset_code="&reset_code="+Uri.encode(resetCode);//reset code sent to above mail
        String url=api_url+function_id+app_name+reset_mail+reset_code;
        // The logged URL leaves out the reset mail and code.
        Logger.log("url request : "+api_url+function_id+app_name);
        JsonObjectRequest verifyResetCodeRequest=new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onSuccess(RequestType.FORGOT_PASS_CODE,response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(RequestType.FORGOT_PASS_CODE,error.getMessage());
            }
        });
        // 30 s with one retry; since this is not Volley's default timeout, RequestManager keeps
        // it.
        verifyResetCodeRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // Clears Volley's whole response cache first, so this GET is not answered from a stored
        // entry.
        RequestManager.getInstance().clearCache();
        RequestManager.getInstance().addToRequestQueue(verifyResetCodeRequest);
    }
}
