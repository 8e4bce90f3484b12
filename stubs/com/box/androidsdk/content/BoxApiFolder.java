// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.BoxApiFolder: folder requests
// carried out on the local Box cloud (BoxLocalCloud).
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

public class BoxApiFolder {
    private final BoxSession session;

    public BoxApiFolder(BoxSession session) {
        this.session = session;
    }

    public BoxRequest.Simple<BoxIteratorItems> getItemsRequest(final String id) {
        return new BoxRequest.Simple<>(session, () -> new BoxIteratorItems(BoxLocalCloud.list(id)));
    }

    public BoxRequest.Simple<BoxFolder> getCreateRequest(final String parentId, final String name) {
        return new BoxRequest.Simple<>(session, () -> BoxLocalCloud.createFolder(parentId, name));
    }

    public BoxRequest.Simple<BoxItem> getCopyRequest(final String id, final String parentId) {
        return new BoxRequest.Simple<>(session, () -> BoxLocalCloud.copy(id, parentId));
    }

    public BoxRequest.Simple<BoxItem> getMoveRequest(final String id, final String parentId) {
        return new BoxRequest.Simple<>(session, () -> BoxLocalCloud.move(id, parentId, null));
    }

    public BoxRequest.Simple<BoxItem> getRenameRequest(final String id, final String newName) {
        return new BoxRequest.Simple<>(session, () -> BoxLocalCloud.move(id, null, newName));
    }

    public BoxRequest.Simple<Void> getDeleteRequest(final String id) {
        return new BoxRequest.Simple<>(session, () -> {
            BoxLocalCloud.delete(id);
            return null;
        });
    }
}
