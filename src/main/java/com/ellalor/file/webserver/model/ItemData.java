package com.ellalor.file.webserver.model;

import java.util.List;

/** A folder listing sent to the web page. */
public class ItemData {
    private List<ItemDetail> result;

    public void setResult(List<ItemDetail> result) {
        this.result = result;
    }
}
