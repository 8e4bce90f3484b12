// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.models.BoxIteratorItems: the
// items of one folder listing.
package com.box.androidsdk.content.models;

import java.util.Iterator;
import java.util.List;

public class BoxIteratorItems implements Iterable<BoxItem> {
    private final List<BoxItem> items;

    public BoxIteratorItems(List<BoxItem> items) {
        this.items = items;
    }

    @Override
    public Iterator<BoxItem> iterator() {
        return items.iterator();
    }
}
