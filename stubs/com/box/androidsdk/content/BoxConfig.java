// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.BoxConfig (only the fields the app sets).
package com.box.androidsdk.content;

public class BoxConfig {
    public static boolean IS_LOG_ENABLED = false;
    public static String CLIENT_ID = null;
    public static String CLIENT_SECRET = null;
    public static String REDIRECT_URL = null;
}
