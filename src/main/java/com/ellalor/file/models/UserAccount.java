package com.ellalor.file.models;

/**
 * One signed-in cloud account: its provider type ("GOOGLE_DRIVE", "DROPBOX", "ONE_DRIVE", "BOX"),
 * a display name and the account (login or e-mail). id is the database row id.
 */
public class UserAccount {
    public int id;
    public String type;
    public String name;
    public String account;

    public UserAccount() {
    }

    public UserAccount(String type, String name, String account) {
        this.type = type;
        this.name = name;
        this.account = account;
    }
}
