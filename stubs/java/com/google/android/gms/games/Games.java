// Stand-in for Google Play Games' Games (com.google.android.gms.games): hands out the games clients for
// a signed-in account. The local player's scores, achievements and saves live in memory for the process.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games
{
    private Games() {}

    /**
     * The account is ignored here; real clients act for it.
     */
    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) { return new GamesClient(); }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) { return new LeaderboardsClient(); }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) { return new AchievementsClient(); }

    public static EventsClient getEventsClient(Context context, GoogleSignInAccount account) { return new EventsClient(); }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) { return new PlayersClient(); }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) { return new SnapshotsClient(); }
}
