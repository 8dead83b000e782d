/*
 * Runs MyGooglePlayGameServices against a Robolectric MyQtActivity and checks it through the calls
 * it records in QtCalls.lines and the activities it starts. Each test begins signed out with an
 * empty call list. Work posted to the main looper runs only when a test idles it, so each test
 * idles before it checks. Interactive sign-in is answered through the activity shadow's result,
 * which lets a test choose success or cancel.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.host.QtCalls;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyGooglePlayGameServicesTest
{
    private MyQtActivity activity;

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity(MyQtActivity.class).setup().get();
        // The logout and idle put each test in the signed-out state, and the clear then drops the
        // isLoggedToGS false that the logout records.
        MyGooglePlayGameServices.logOut();
        ShadowLooper.idleMainLooper();
        QtCalls.lines.clear();
    }

    /** Starts the interactive sign-in and answers it as the host does: OK returns the started intent, cancel returns no data. */
    private void logIn(boolean ok)
    {
        MyGooglePlayGameServices.logIn();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? started.intent : null);
        // The result's handling is posted, so the login state changes only after this idle.
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStarted()
    {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signInSilentlyLogInAndLogOut()
    {
        MyGooglePlayGameServices.initGooglePlayGameServices();
        MyGooglePlayGameServices.signInSilently();
        ShadowLooper.idleMainLooper();
        // A silent sign-in before any interactive one records isLoggedToGS false, the first of the
        // four expected calls.
        assertFalse(MyGooglePlayGameServices.isLoggedIn());

        logIn(true);
        assertTrue(MyGooglePlayGameServices.isLoggedIn());
        // A silent sign-in while already signed in records true again, so true appears twice in
        // the expected list.
        MyGooglePlayGameServices.signInSilently();
        ShadowLooper.idleMainLooper();

        MyGooglePlayGameServices.logOut();
        ShadowLooper.idleMainLooper();
        assertFalse(MyGooglePlayGameServices.isLoggedIn());
        assertEquals(Arrays.asList("setAppProperty_Bool isLoggedToGS false", "setAppProperty_Bool isLoggedToGS true",
                "setAppProperty_Bool isLoggedToGS true", "setAppProperty_Bool isLoggedToGS false"), QtCalls.lines);
    }

    @Test
    public void cancelledSignInShowsTheGenericError()
    {
        // A cancelled sign-in records the flag as false first and then asks for the generic OK
        // dialog.
        logIn(false);
        assertFalse(MyGooglePlayGameServices.isLoggedIn());
        assertEquals(Arrays.asList("setAppProperty_Bool isLoggedToGS false",
                "setShowOkDialogFor Word Wizard There was an issue with sign in, please try again later. OK"), QtCalls.lines);
    }

    @Test
    public void scoresAndAchievementsShowInTheirScreens()
    {
        logIn(true);
        // The leaderboard later shows 120, not the later 80, so the higher of two scores for a
        // board is kept.
        MyGooglePlayGameServices.submitScore("board", 120);
        MyGooglePlayGameServices.submitScore("board", 80);
        MyGooglePlayGameServices.unLockAchivement("first_word");
        MyGooglePlayGameServices.showLeaderboard("board");
        ShadowLooper.idleMainLooper();
        Intent board = nextStarted();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", board.getAction());
        assertEquals(120, board.getLongExtra("score", 0));

        // An empty board id opens the screen of all leaderboards instead of one board's.
        MyGooglePlayGameServices.showLeaderboard("");
        ShadowLooper.idleMainLooper();
        assertEquals("com.google.android.gms.games.SHOW_ALL_LEADERBOARDS", nextStarted().getAction());

        MyGooglePlayGameServices.showAchievements();
        ShadowLooper.idleMainLooper();
        Intent achievements = nextStarted();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", achievements.getAction());
        assertTrue(Arrays.asList(achievements.getStringArrayExtra("unlocked")).contains("first_word"));
    }

    @Test
    public void screensAskedForWhileSignedOutShowAnError()
    {
        // While signed out, neither screen starts an activity. Each records its own error dialog,
        // in call order, and nextStarted gives null.
        MyGooglePlayGameServices.showAchievements();
        MyGooglePlayGameServices.showLeaderboard("board");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("setShowOkDialogFor Word Wizard Achievements could not be shown. OK",
                "setShowOkDialogFor Word Wizard Leaderboards could not be shown. OK"), QtCalls.lines);
        assertEquals(null, nextStarted());
    }

    @Test
    public void aPushedSaveIsFetchedBackAndDeleted()
    {
        logIn(true);
        // Drops the sign-in's isLoggedToGS true, so the list holds just the three save results.
        QtCalls.lines.clear();
        MyGooglePlayGameServices.pushSave("globalJSON", "{\"level\":3}", 3, 60000);
        ShadowLooper.idleMainLooper();
        MyGooglePlayGameServices.fetchSave("globalJSON");
        ShadowLooper.idleMainLooper();
        MyGooglePlayGameServices.deleteSave("globalJSON");
        ShadowLooper.idleMainLooper();
        // After the delete the fetch still reports, with the save name and empty text, the same
        // form as a fetch of a save that was never stored.
        MyGooglePlayGameServices.fetchSave("globalJSON");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("setPushSaveReady globalJSON true", "setFetchSaveReady globalJSON {\"level\":3}",
                "setFetchSaveReady globalJSON "), QtCalls.lines);
    }

    @Test
    public void aSavePushedBeforeSignInFailsAndStartsTheSignIn()
    {
        // While signed out, push reports false and fetch reports empty text. Delete adds nothing
        // to the list, and a sign-in activity is started for a result.
        MyGooglePlayGameServices.pushSave("globalJSON", "{}", 1, 1000);
        MyGooglePlayGameServices.fetchSave("globalJSON");
        MyGooglePlayGameServices.deleteSave("globalJSON");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("setPushSaveReady globalJSON false", "setFetchSaveReady globalJSON "), QtCalls.lines);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void achievementsShowWhileTheCachedAccountHasNoClients()
    {
        logIn(true);
        // A cancelled second sign-in does not bring back the signed-out error. The achievements
        // screen is still expected to open.
        logIn(false);
        MyGooglePlayGameServices.showAchievements();
        ShadowLooper.idleMainLooper();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", nextStarted().getAction());
    }

    @Test
    public void aSecondDeleteOfTheSameSaveFailsWithoutACrash()
    {
        logIn(true);
        MyGooglePlayGameServices.deleteSave("globalJSON");
        // The second delete of the same name must not throw. The fetch after the clear still
        // reports empty text.
        MyGooglePlayGameServices.deleteSave("globalJSON");
        ShadowLooper.idleMainLooper();
        QtCalls.lines.clear();
        MyGooglePlayGameServices.fetchSave("globalJSON");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("setFetchSaveReady globalJSON "), QtCalls.lines);
    }
}
