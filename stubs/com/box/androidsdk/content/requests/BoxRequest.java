// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.requests.BoxRequest: a request
// built by BoxApiFile / BoxApiFolder and carried out by send() against the local Box cloud.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxSession;

public abstract class BoxRequest<T, R extends BoxRequest<T, R>> {

    public enum ContentTypes {
        JSON, URL_ENCODED, JSON_PATCH
    }

    public interface Work<T> {
        T run() throws BoxException;
    }

    private final BoxSession session;

    protected BoxRequest(BoxSession session) {
        this.session = session;
    }

    protected abstract T onSend() throws BoxException;

    @SuppressWarnings("unchecked")
    public R setFields(String... fields) {
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R setTimeOut(int timeOut) {
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R setContentType(ContentTypes contentType) {
        return (R) this;
    }

    public T send() throws BoxException {
        session.checkSignedIn();
        try {
            return onSend();
        } catch (RuntimeException e) {
            throw new BoxException(e.getMessage(), e);
        }
    }

    /** The requests whose only members the app calls are the ones above. */
    public static class Simple<T> extends BoxRequest<T, Simple<T>> {
        private final Work<T> work;

        public Simple(BoxSession session, Work<T> work) {
            super(session);
            this.work = work;
        }

        @Override
        protected T onSend() throws BoxException {
            return work.run();
        }
    }
}
