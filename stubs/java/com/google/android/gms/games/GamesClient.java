// Stand-in for Google Play Games' GamesClient (com.google.android.gms.games): where its pop-ups
// (e.g. "achievement unlocked") are anchored.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient
{
    GamesClient() {}

    /**
     * Does nothing here, unlike the real client.
     */
    public void setViewForPopups(View view) {}
}
