// Stand-in for Google Play Games' SnapshotsClient (com.google.android.gms.games): cloud saves. The
// saved games are kept in memory for the process: a committed snapshot's contents can be opened and read
// back, and deleted. Opening a missing snapshot creates an empty one when asked to, else fails with
// status 26570 (snapshot not found). Conflicts never arise, so the resolution policy is not used.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient
{
    static final int SNAPSHOT_NOT_FOUND = 26570;

    /**
     * One store for every client and account; the real saves belong to the signed-in player.
     */
    private static final Map<String, Snapshot> saved = new HashMap<>();

    SnapshotsClient() {}

    public static class DataOrConflict<T>
    {
        private final T data;

        DataOrConflict(T data) { this.data = data; }

        public T getData() { return data; }
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy)
    {
        synchronized (saved) {
            Snapshot stored = saved.get(name);
            if (stored == null && !createIfNotFound)
                return Tasks.forException(new ApiException(SNAPSHOT_NOT_FOUND, "Snapshot not found: " + name));
            if (stored == null) {
                stored = new Snapshot(new SnapshotMetadata(name, null, 0, 0), new byte[0]);
                saved.put(name, stored);
            }
            // The opened snapshot is a copy: writes reach the store only through commitAndClose.
            return Tasks.forResult(new DataOrConflict<>(stored.copy()));
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change)
    {
        SnapshotMetadata metadata = change.applyTo(snapshot.getMetadata());
        synchronized (saved) {
            saved.put(metadata.getUniqueName(), new Snapshot(metadata, snapshot.getSnapshotContents().bytes()));
        }
        return Tasks.forResult(metadata);
    }

    /** The task's result is the deleted snapshot's id. */
    public Task<String> delete(SnapshotMetadata metadata)
    {
        synchronized (saved) {
            if (saved.remove(metadata.getUniqueName()) == null)
                return Tasks.forException(new ApiException(SNAPSHOT_NOT_FOUND, "Snapshot not found: " + metadata.getUniqueName()));
        }
        return Tasks.forResult(metadata.getUniqueName());
    }
}
