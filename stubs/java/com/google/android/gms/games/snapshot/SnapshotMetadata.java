// Stand-in for Google Play Games' SnapshotMetadata (com.google.android.gms.games.snapshot): a saved
// game's name, description, progress and played time.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata
{
    private final String uniqueName;
    final String description;
    final long progressValue;
    final long playedTime;

    public SnapshotMetadata(String uniqueName, String description, long progressValue, long playedTime)
    {
        this.uniqueName = uniqueName;
        this.description = description;
        this.progressValue = progressValue;
        this.playedTime = playedTime;
    }

    public String getUniqueName() { return uniqueName; }
}
