/*
 * Application subclass that stores itself in a static field when created and builds a single
 * FavoriteHelper on first request.
 */
package com.ellalor.file.filemanager;

import android.app.Application;
import android.content.Context;

import com.ellalor.file.activities.main.favorites.FavoriteHelper;

/**
 * The application: keeps itself for static access and holds the one favourites helper.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;
    private FavoriteHelper mainHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * instance is set only in onCreate, so this needs the application to have been created first.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public FavoriteHelper getMainHelper() {
        if (mainHelper == null) {
            mainHelper = new FavoriteHelper(this);
        }
        return mainHelper;
    }
}
