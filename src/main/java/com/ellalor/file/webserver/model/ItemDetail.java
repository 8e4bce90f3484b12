package com.ellalor.file.webserver.model;

/** One entry of a folder listing, as the web page shows it. */
public class ItemDetail {
    private String name;
    private String rights;
    private String size;
    private String date;
    private String type;

    public void setName(String name) {
        this.name = name;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setType(String type) {
        this.type = type;
    }
}
