// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.requests.BoxRequestsFile
// (the upload request, whose name and progress listener the app sets).
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;

public class BoxRequestsFile {

    public interface UploadWork {
        BoxFile upload(String fileName, ProgressListener listener) throws BoxException;
    }

    public static class UploadFile extends BoxRequest<BoxFile, UploadFile> {
        private final UploadWork work;
        private String fileName;
        private ProgressListener listener;

        public UploadFile(BoxSession session, UploadWork work) {
            super(session);
            this.work = work;
        }

        public UploadFile setFileName(String name) {
            this.fileName = name;
            return this;
        }

        public UploadFile setProgressListener(ProgressListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        protected BoxFile onSend() throws BoxException {
            return work.upload(fileName, listener);
        }
    }
}
