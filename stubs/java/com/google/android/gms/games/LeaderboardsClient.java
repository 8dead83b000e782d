// Stand-in for Google Play Games' LeaderboardsClient (com.google.android.gms.games). Each leaderboard
// keeps the player's best score in memory. The leaderboard screens are plain intents whose action names
// what they show, with the leaderboard id and the player's best score as extras.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient
{
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";

    private static final Map<String, Long> bestScores = new HashMap<>();

    LeaderboardsClient() {}

    public void submitScore(String leaderboardId, long score)
    {
        synchronized (bestScores) {
            // Always keeps the higher score, even where the real leaderboard ranks lower scores
            // first.
            bestScores.merge(leaderboardId, score, Math::max);
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId)
    {
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboard_id", leaderboardId);
        synchronized (bestScores) {
            Long best = bestScores.get(leaderboardId);
            if (best != null)
                intent.putExtra("score", best.longValue());
        }
        return Tasks.forResult(intent);
    }

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return Tasks.forResult(new Intent(ACTION_SHOW_ALL_LEADERBOARDS));
    }
}
