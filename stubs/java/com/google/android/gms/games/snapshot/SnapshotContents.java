// Stand-in for Google Play Games' SnapshotContents (com.google.android.gms.games.snapshot): the bytes
// of a saved game, held in memory.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents
{
    private byte[] bytes;

    SnapshotContents(byte[] bytes) { this.bytes = bytes.clone(); }

    /** Replaces the whole contents. */
    public boolean writeBytes(byte[] content)
    {
        bytes = content.clone();
        // Always true here; the real call can report a failed write.
        return true;
    }

    public byte[] readFully() throws IOException { return bytes.clone(); }

    public byte[] bytes() { return bytes.clone(); }
}
