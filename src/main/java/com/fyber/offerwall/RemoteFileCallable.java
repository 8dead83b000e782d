/*
 * Fetches a remote file's text when run, for example on an executor, and returns its content or
 * null when opening fails with an IOException.
 */
package com.fyber.offerwall;

import com.fyber.fairbid.internal.Logger;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Callable that reads a remote file and returns its content, or null on failure
 */
public final class RemoteFileCallable implements Callable<String> {

    public final String url;

    public RemoteFileCallable(final String url) {
        this.url = url;
    }

    @Override
    public String call() throws Exception {
        String result = null;

        try {
            final RemoteFile remote = new RemoteFile(url).open();
            // A file that did not open is turned into an IOException, so it takes the same logged,
            // null-returning path.
            if (!remote.opened) {
                throw new IOException("The connection has not been opened yet.");
            }
            result = remote.content;
        } catch (IOException e) {
            Logger.error("RemoteFileOperation - " + e.getMessage(), e);
        }

        // Null after an IOException; exceptions of other types propagate to the caller.
        return result;
    }
}
