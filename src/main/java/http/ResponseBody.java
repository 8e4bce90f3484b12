/*
 * An abstract HTTP response body backed by an okio BufferedSource. byteStream and close both go
 * through source(), so they act on one stream. The static factories wrap a byte array or an
 * existing source in an anonymous subclass that reports a fixed contentLength.
 */
package http;

import java.io.Closeable;
import java.io.InputStream;

import okio.Buffer;
import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {

    public abstract long contentLength();

    public abstract BufferedSource source();

    public final InputStream byteStream() {
        return source().inputStream();
    }

    @Override
    public void close() {
        http.internal.Util.closeQuietly(source());
    }

    public static ResponseBody create(MediaType contentType, byte[] content) {
        Buffer buffer = new Buffer().write(content);
        // The length reported is the array length, so a 5-byte array reports 5.
        return create(contentType, content.length, buffer);
    }

    public static ResponseBody create(
            final MediaType contentType, final long contentLength, final BufferedSource source) {
        // Checked at creation because source(), byteStream and close all rely on a non-null
        // source.
        if (source == null) throw new NullPointerException("source == null");
        return new ResponseBody() {
            @Override public long contentLength() {
                return contentLength;
            }
            @Override public BufferedSource source() {
                return source;
            }
        };
    }
}
