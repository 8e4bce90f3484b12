// Stand-in for what the Box Android Content SDK's BoxApiFile and BoxApiFolder have in common: the
// copy, move, rename and delete requests for one item, carried out on the local Box cloud
// (BoxLocalCloud), where a file and a folder are handled alike.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

abstract class BoxItemApi {
    protected final BoxSession session;

    BoxItemApi(BoxSession session) {
        this.session = session;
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
