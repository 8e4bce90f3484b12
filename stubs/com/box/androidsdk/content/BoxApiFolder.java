// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.BoxApiFolder: folder requests
// carried out on the local Box cloud (BoxLocalCloud).
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

public class BoxApiFolder extends BoxItemApi {

    public BoxApiFolder(BoxSession session) {
        super(session);
    }

    public BoxRequest.Simple<BoxIteratorItems> getItemsRequest(final String id) {
        return new BoxRequest.Simple<>(session, () -> new BoxIteratorItems(BoxLocalCloud.list(id)));
    }

    public BoxRequest.Simple<BoxFolder> getCreateRequest(final String parentId, final String name) {
        return new BoxRequest.Simple<>(session, () -> BoxLocalCloud.createFolder(parentId, name));
    }
}
