/*
 * Uploads one JPEG thumbnail with a single HTTP PUT to a given URL. It fails with an IOException
 * on any non-2xx reply, and the connection is released in every case.
 */
package com.obderia.upload.core.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Puts a session's thumbnail image to the address the server handed out with the key.
 */
public final class ThumbnailFetcher {

	public static void fetch(URL url, byte[] thumbnail) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "image/jpeg");
			// The body is sent in one fixed-length stream of exactly thumbnail.length bytes; a
			// null array throws here before anything is sent.
			connection.setFixedLengthStreamingMode(thumbnail.length);
			OutputStream out = connection.getOutputStream();
			out.write(thumbnail);
			out.close();
			// Integer division keeps only the class of the status, so 204 gives 2 and passes while
			// 404 gives 4 and throws.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("thumbnail upload: response code " + connection.getResponseCode());
			}
		} finally {
			connection.disconnect();
		}
	}

	private ThumbnailFetcher() {
	}
}
