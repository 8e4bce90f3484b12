package com.ellalor.file;

/**
 * Build flags. This is the free build: no pro features, ads shown, real ad unit ids.
 */
public class AppConfig {
    public static final boolean proVersion = false;
    public static final boolean isPro = proVersion;
    public static final boolean adsRemoved = false;
    public static final boolean adsEnabled = true;
    public static final boolean testMode = false;
}
