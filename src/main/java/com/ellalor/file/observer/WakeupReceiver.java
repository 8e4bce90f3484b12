/*
 * Logs a wake-up and asks ObserverService to start observing on every broadcast received; on API
 * 26 and later that request does nothing.
 */
package com.ellalor.file.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.Logger;

public class WakeupReceiver extends BroadcastReceiver {
    public WakeupReceiver() {

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("Wake up device");
        ObserverService.startObserveService(context);
    }


}
