// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil, the token source
// behind GoogleAccountCredential. Play services can't run here, so the token comes from the
// stand-in Drive server's sign-in endpoint ({root}oauth2/v4/token), whose root URL is the
// "GOOGLE_DRIVE_ROOT_URL" value in the app's default SharedPreferences. The account must be an
// AccountManager account of type "com.google" on this device, as with Play services.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Unlike Play services, whose getToken refuses to run on the main thread, this stub has no
     * such check and fetches the token over HTTP from the configured sign-in server.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesAvailabilityException(status, new ConnectionResult(status).getErrorMessage(), null);
        }
        if (accountName == null || !hasAccount(context, accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        String body = "account=" + URLEncoder.encode(accountName, "UTF-8")
                + "&scope=" + URLEncoder.encode(scope, "UTF-8");
        HttpURLConnection connection = open(context, "oauth2/v4/token");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        int code = connection.getResponseCode();
        String answer = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
        if (code != 200) {
            // Every refusal becomes a plain GoogleAuthException here, never the
            // UserRecoverableAuthException that Play services gives when the user must first grant
            // consent.
            throw new GoogleAuthException(answer.isEmpty() ? "HTTP " + code : answer);
        }
        try {
            return new JSONObject(answer).getString("access_token");
        } catch (Exception e) {
            throw new GoogleAuthException("Bad token answer: " + answer);
        }
    }

    /**
     * Play services only clears the token from the device's token cache; this stub asks the server
     * to revoke it and ignores any failure.
     */
    public static void invalidateToken(Context context, String token) {
        try {
            HttpURLConnection connection = open(context, "oauth2/v4/revoke?token=" + URLEncoder.encode(token, "UTF-8"));
            connection.setRequestMethod("POST");
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }

    private static boolean hasAccount(Context context, String accountName) {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) return true;
        }
        return false;
    }

    private static HttpURLConnection open(Context context, String path) throws IOException {
        String root = PreferenceManager.getDefaultSharedPreferences(context).getString("GOOGLE_DRIVE_ROOT_URL", "");
        if (root.isEmpty()) {
            throw new IOException("No sign-in service: GOOGLE_DRIVE_ROOT_URL is not set");
        }
        return (HttpURLConnection) new URL(root + path).openConnection();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        in.close();
        return buffer.toString("UTF-8");
    }
}
