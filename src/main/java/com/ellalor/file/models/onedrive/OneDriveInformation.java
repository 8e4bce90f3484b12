package com.ellalor.file.models.onedrive;

/**
 * The drive's owner as read with Gson from the SDK's raw drive JSON.
 */
public class OneDriveInformation {
    public Owner owner;

    public static class Owner {
        public User user;
    }

    public static class User {
        public String displayName;
    }
}
