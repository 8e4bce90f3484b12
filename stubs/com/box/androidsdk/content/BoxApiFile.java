// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.BoxApiFile: file requests
// carried out on the local Box cloud (BoxLocalCloud).
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;
import com.box.androidsdk.content.requests.BoxRequestsFile;

import java.io.File;

public class BoxApiFile extends BoxItemApi {

    public BoxApiFile(BoxSession session) {
        super(session);
    }

    public BoxRequestsFile.UploadFile getUploadRequest(final File file, final String destinationFolderId) {
        return new BoxRequestsFile.UploadFile(session, (name, listener) -> BoxLocalCloud.upload(file, destinationFolderId, name, listener));
    }

    public BoxRequest.Simple<BoxFile> getUploadNewVersionRequest(final File file, final String fileId) {
        return new BoxRequest.Simple<>(session, () -> BoxLocalCloud.uploadNewVersion(file, fileId));
    }

    public BoxRequest.Simple<BoxDownload> getDownloadRequest(final File target, final String fileId) {
        return new BoxRequest.Simple<>(session, () -> new BoxDownload(target, BoxLocalCloud.download(target, fileId, null)));
    }
}
