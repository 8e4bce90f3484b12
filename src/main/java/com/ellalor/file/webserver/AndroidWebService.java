/*
 * Runs a file server on port 8888 as an Android service, which is started and stopped by intents
 * carrying "action_start" or "action_stop". Starting creates a FileServerHandler, sets the static
 * running flag, broadcasts "event_start" and posts an ongoing notification with the device's Wi-Fi
 * address. Stopping undoes each of those steps and broadcasts "event_stop". Bound clients in the
 * same process reach the instance through LocalBinder to read the running state, the server
 * address and Wi-Fi availability.
 */
package com.ellalor.file.webserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ellalor.file.v2.R;
import com.common.Logger;

public class AndroidWebService extends Service {
    private final IBinder binder = new LocalBinder();
    /**
     * Static, so any client sees it through the class, and it is not tied to one service instance;
     * only startServer and stopServer change it.
     */
    public static boolean running = false;
    private FileServerHandler server;

    /**
     * Returned from onBind so an in-process client can call getService and then use this
     * instance's public methods directly.
     */
    public class LocalBinder extends Binder
    {
        AndroidWebService getService()
        {
            return AndroidWebService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, and actions other than the two handled here have no effect.
        if (intent != null)
        {
            String action = intent.getAction();
            switch (action)
            {
                case "action_start":
                    startServer();
                    break;
                case "action_stop":
                    stopServer();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Stopping here clears the server, the flag and the notification when the system destroys
        // the service.
        stopServer();
        super.onDestroy();
    }

    public boolean stopServer()
    {
        boolean stopped = false;
        // Returns true only when a server was running. A repeated call, or a call before any
        // start, changes nothing and returns false.
        if (running && server != null)
        {
            Logger.log("stopAndroidWebServer");
            server.stop();
            running = false;
            // Sent before the notification is removed; the control screen switches to its stopped
            // layout when this event arrives.
            sendEvent("event_stop");

            cancelNotification();
            stopped = true;
        }
        return stopped;
    }

    public boolean startServer()
    {
        // While running is true, another start returns false and creates no second server.
        if (!running)
        {
            try
            {
                Logger.log("startAndroidWebServer");
                // If creating or starting the server throws, the exception is printed and running
                // stays false, so no event or notification follows and false is returned.
                server = new FileServerHandler(this, 8888);

                server.start();
                running = true;
                sendEvent("event_start");

                showNotification();

                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void sendEvent(String eventName)
    {
        //send event upstream
        Intent intent = new Intent();
        intent.setAction(eventName);
        sendBroadcast(intent);
    }



    /**
     * The notification cannot be swiped away because it is both ongoing and FLAG_NO_CLEAR. Its
     * button sends "action_stop" back to this service, and tapping its body opens the control
     * activity.
     */
    private void showNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.enter_this_address_in_browser_on_pc));
        builder.setContentText(getServerAddress());
        builder.setSmallIcon(R.drawable.ic_cloud_done_white);
        builder.addAction(createAction ("action_stop"));

        Intent intent = new Intent(this, AndroidWebServiceActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);


        // Posted under id 8888, the same id that cancelNotification removes, so a later notify
        // replaces it instead of adding another.
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(8888,
                 notification);
    }

    private void cancelNotification()
    {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(8888);
    }

    private NotificationCompat.Action createAction(String action)
    {
        // The intent targets this service itself, so pressing the button delivers the action to
        // onStartCommand. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
        Intent intent = new Intent(this, AndroidWebService.class);
        intent.setAction(action);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(R.drawable.ic_action_remove, getString(R.string.cancel), pIntent);
    }


    public String getServerAddress()
    {
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String formatedIpAddress = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

        // The port here matches the one passed to FileServerHandler in startServer.
        return "http://" + formatedIpAddress + ":8888";
    }

    public boolean isWifiAvailable()
    {
        final WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();

        // True only when there is an active network that is available and connected, Wi-Fi is
        // enabled, and the active network's type name is exactly "WIFI". A mobile-data connection
        // with Wi-Fi switched on returns false.
        if (net != null && net.isAvailable() && net.isConnected() && wifiManager.isWifiEnabled()
                && net.getTypeName().equals("WIFI")) {
            return true;
        } else {
            return false;
        }
    }

}
