// Stand-in for Google Play Games' SnapshotMetadataChange (com.google.android.gms.games.snapshot): the
// metadata a commit sets; values not set keep the snapshot's own.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange
{
    private final String description;
    private final Long progressValue;
    private final Long playedTimeMillis;

    private SnapshotMetadataChange(Builder b)
    {
        description = b.description;
        progressValue = b.progressValue;
        playedTimeMillis = b.playedTimeMillis;
    }

    public SnapshotMetadata applyTo(SnapshotMetadata m)
    {
        return new SnapshotMetadata(m.getUniqueName(),
                description != null ? description : m.description,
                progressValue != null ? progressValue : m.progressValue,
                playedTimeMillis != null ? playedTimeMillis : m.playedTime);
    }

    /**
     * The real builder can also set a cover image. This one cannot.
     */
    public static final class Builder
    {
        private String description;
        private Long progressValue;
        private Long playedTimeMillis;

        public Builder setDescription(String description) { this.description = description; return this; }

        public Builder setProgressValue(long progressValue) { this.progressValue = progressValue; return this; }

        public Builder setPlayedTimeMillis(long playedTimeMillis) { this.playedTimeMillis = playedTimeMillis; return this; }

        public SnapshotMetadataChange build() { return new SnapshotMetadataChange(this); }
    }
}
