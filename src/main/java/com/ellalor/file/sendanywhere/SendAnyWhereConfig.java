/*
 * Holds the API key that both SendAnyWhere classes pass to TransferSession.init.
 */
package com.ellalor.file.sendanywhere;

public class SendAnyWhereConfig {
    public static String apiKey = "YOUR_SENDANYWHERE_API_KEY";
}
