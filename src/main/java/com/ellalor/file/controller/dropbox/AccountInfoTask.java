/*
 * Fetches the current Dropbox account off the main thread and hands it to an AccountCallback back
 * on the main thread. doInBackground stores any failure in error and returns null. onPostExecute
 * forwards to deliverResult, which chooses onError or onSuccess from that field.
 */
package com.ellalor.file.controller.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Async task to fetch the user's account information.
 */
public class AccountInfoTask extends AsyncTask<Void, Void, FullAccount> {

    private Exception error;
    private final DbxClientV2 client;
    private final AccountCallback callback;

    public AccountInfoTask(DbxClientV2 _client, AccountCallback _callback) {
        client = _client;
        callback = _callback;
    }

    protected void deliverResult(FullAccount result) {
        super.onPostExecute(result);
        if (error != null)
            callback.onError(error);
        else
            callback.onSuccess(result);
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return client.users().getCurrentAccount();
        } catch (Exception ex) {
            // deliverResult checks this field, not the null result, to decide on onError, so a
            // failure is never reported as a null account.
            this.error = ex;
            return null;
        }

    }

    @Override
    protected void onPostExecute(FullAccount account) {
        deliverResult(account);
    }

    public interface AccountCallback {
        void onSuccess(FullAccount account);

        void onError(Exception error);
    }
}
