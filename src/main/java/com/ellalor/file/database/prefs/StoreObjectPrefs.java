/*
 * Saves and loads one StoreObject as Gson JSON under the "STORE_OBJECT" key of a named private
 * SharedPreferences file. prefsName selects the file, so both calls must use the same name.
 */
package com.ellalor.file.database.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellalor.file.models.StoreObject;
import com.google.gson.Gson;

public class StoreObjectPrefs {

    public static void saveStoreObject(Context context, StoreObject obj, String prefsName) {
        SharedPreferences mPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(obj);
        prefsEditor.putString("STORE_OBJECT", json);
        // apply() writes to disk asynchronously.
        prefsEditor.apply();
    }

    public static StoreObject loadStoreObject(Context context, String prefsName) {
        String json;
        StoreObject obj = new StoreObject();

        SharedPreferences mPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A file without the key yields a fresh StoreObject rather than null.
        if (mPrefs.contains("STORE_OBJECT")) {
            json = mPrefs.getString("STORE_OBJECT", null);
            Gson gson = new Gson();
            obj = gson.fromJson(json, StoreObject.class);
        } else {
            obj = new StoreObject();
        }

        return obj;
    }

}
