// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.models.BoxUser.
package com.box.androidsdk.content.models;

public class BoxUser {
    private final String id;
    private final String name;
    private final String login;

    public BoxUser(String id, String name, String login) {
        this.id = id;
        this.name = name;
        this.login = login;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogin() {
        return login;
    }
}
