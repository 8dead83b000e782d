/*
 * Downloads the body of a URL over a URL connection, decodes it as UTF-8 text and keeps it,
 * together with a flag saying the download finished.
 */
package com.fyber.offerwall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A text file read from {@link #url}: {@link #open} fetches it into {@link #content}. */
public final class RemoteFile {
    public final String url;
    /**
     * This flag becomes true only after the whole body has been read, so false means open() was
     * never called or it threw.
     */
    public boolean opened;
    public String content;

    public RemoteFile(final String url) {
        this.url = url;
    }

    /**
     * An IOException from connecting or reading propagates to the caller; on success this same
     * object is returned so calls can be chained.
     */
    public RemoteFile open() throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            // The body is copied in chunks of up to 4096 bytes until read returns -1 at the end of
            // the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            content = new String(out.toByteArray(), StandardCharsets.UTF_8);
            opened = true;
        } finally {
            // The connection is disconnected in finally, so it is released even when reading
            // fails.
            connection.disconnect();
        }
        return this;
    }
}
