/*
 * Asks ObserverService to start observing on every broadcast it receives; on API 26 and later that
 * request does nothing.
 */
package com.ellalor.file.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {

    public StartupReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ObserverService.startObserveService(context);
    }
}
