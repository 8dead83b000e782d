// Stand-in for Google Play Games' AchievementsClient (com.google.android.gms.games). Unlocked
// achievements are kept in memory; the achievements screen is a plain intent whose action names it,
// listing the unlocked ids as an extra.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;

public class AchievementsClient
{
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    /**
     * Shared by every client, whatever account it was made for.
     */
    private static final Set<String> unlocked = new TreeSet<>();

    AchievementsClient() {}

    public void unlock(String achievementId)
    {
        synchronized (unlocked) {
            unlocked.add(achievementId);
        }
    }

    public Task<Intent> getAchievementsIntent()
    {
        synchronized (unlocked) {
            return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS).putExtra("unlocked", unlocked.toArray(new String[0])));
        }
    }
}
