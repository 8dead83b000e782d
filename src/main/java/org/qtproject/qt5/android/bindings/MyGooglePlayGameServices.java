/*
 * Connects the app to Google Play Games for sign-in, leaderboards, achievements and cloud saves,
 * using static members and the activity instance MyQtActivity.m_instance. logIn starts the
 * interactive sign-in screen and signInSilently tries a quiet sign-in. Their results reach
 * onConnected or onDisconnected, which run on the UI thread to build or clear the shared
 * per-feature clients and set the isLoggedToGS app property. pushSave, fetchSave and deleteSave
 * need mSnapshotsClient from a completed sign-in; without it they start logIn and return. Save
 * results go back to native code through setPushSaveReady and setFetchSaveReady, posted to the UI
 * thread.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.gsoftteam.wordwizard.R;

import java.io.IOException;
import java.util.Calendar;

public class MyGooglePlayGameServices
{
    /**
     * Created by initGooglePlayGameServices. Every member is static, so nothing reads fields
     * through it; its only role is the non-null check that shows initialisation ran.
     */
    public static        MyGooglePlayGameServices m_instance = null;

    /**
     * Request code for the achievements screen. onActivityResult acts only on RC_SIGN_IN, so
     * results that come back with this code or RC_LEADERBOARD_UI are ignored.
     */
    private static final int RC_UNUSED       = 5001;
    private static final int RC_SIGN_IN      = 9001;
    private static final int RC_LEADERBOARD_UI = 9004;

    /**
     * Rebuilt on each logIn and signInSilently call. Whether it asks for the Drive app-folder
     * scope depends on doCloudSave at the time of that call.
     */
    public static GoogleSignInClient               mGoogleSignInClient = null;
    /**
     * These per-feature clients are set by onConnected and cleared by onDisconnected, both on the
     * UI thread. The save methods treat a non-null mSnapshotsClient as being signed in.
     */
    public static        AchievementsClient        mAchievementsClient = null;
    public static LeaderboardsClient               mLeaderboardsClient = null;
    public static        EventsClient              mEventsClient       = null;
    public static        PlayersClient             mPlayersClient      = null;
    public static SnapshotsClient                  mSnapshotsClient    = null;

    /**
     * When true, the next onConnected fetches the save named by fetchKeyAtConnect and then clears
     * this flag, so the fetch happens once each time the flag is set.
     */
    public static boolean doFetchSaveAtConnect = false;
    public static String fetchKeyAtConnect = "globalJSON";

    /**
     * Controls two things: whether sign-in requests the app-folder scope, and whether the three
     * save methods do anything. A change reaches the scope only at the next sign-in.
     */
    public static boolean doCloudSave = true;


    /**
     * Creates the instance on the first call only; later calls do nothing.
     */
    public static void initGooglePlayGameServices()
    {
        if ( m_instance == null )
            m_instance = new MyGooglePlayGameServices();
    }

    /**
     * Only starts sign-in. The sign-in screen returns its result with RC_SIGN_IN, and
     * onActivityResult turns that result into onConnected or onDisconnected.
     */
    public static void logIn()
    {
        Log.d("Word Wizard: Android-MyGooglePlayGameServices", "logIn(): connecting");

        if ( m_instance == null )
            initGooglePlayGameServices();
        // Makes the same scope choice as signInSilently, so both sign-in paths ask for the same
        // grants.
        if ( doCloudSave )
            mGoogleSignInClient = GoogleSignIn.getClient(MyQtActivity.m_instance, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestScopes(Drive.SCOPE_APPFOLDER).build());
        else
            mGoogleSignInClient = GoogleSignIn.getClient(MyQtActivity.m_instance, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        // The intent is launched from a runnable on the UI thread, not on the caller's thread.
        MyQtActivity.m_instance.runOnUiThread(new Runnable() {
            public void run() {
                MyQtActivity.m_instance.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN); } });
    }

    /**
     * Signs out. When the sign-out task completes, whether it succeeded or not, onDisconnected
     * clears the clients and the login property.
     */
    public static void logOut()
    {
        Log.d("Word Wizard: Android-MyGooglePlayGameServices", "logOut()");
        // If no account is cached, the property is cleared at once. The sign-out below still runs.
        if ( !isLoggedIn() )
        {
            MyQtActivity.m_instance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    MyQtActivity.setAppProperty_Bool("isLoggedToGS", false);
                    Log.d("Word Wizard: Android-MyGooglePlayGameServices", "isLoggedIn() called, but was not signed in! Setting isLoggedToGS to FALSE.");
                }
            });
        }

        // An exception thrown while starting the sign-out is only logged. No listener gets
        // attached in that case, so onDisconnected does not run.
        try {
            mGoogleSignInClient.signOut().addOnCompleteListener(MyQtActivity.m_instance, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task)
                {
                    boolean successful = task.isSuccessful();
                    Log.d("Word Wizard: Android-MyGooglePlayGameServices", "signOut(): " + (successful ? "success" : "failed"));

                    onDisconnected();
                }
            });
        }
        catch(Exception e)
        {
            Log.d("Word Wizard: Android-MyGooglePlayGameServices", " FAILURE to logOut");
        }
    }

    /**
     * True whenever an account is cached for the app. This can already hold before onConnected has
     * built the clients.
     */
    public static boolean isLoggedIn()
    {
        return (GoogleSignIn.getLastSignedInAccount( MyQtActivity.m_instance ) != null );
    }

    /**
     * Signs in without showing any UI. Success passes the account to onConnected and failure calls
     * onDisconnected, so isLoggedToGS is updated either way.
     */
    public static void signInSilently()
    {
        Log.d("Word Wizard: Android", "MyGooglePlayGameServices - signInSilently()");
        if ( m_instance == null )
            initGooglePlayGameServices();
        if ( doCloudSave )
            mGoogleSignInClient = GoogleSignIn.getClient(MyQtActivity.m_instance, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestScopes(Drive.SCOPE_APPFOLDER).build());
        else
            mGoogleSignInClient = GoogleSignIn.getClient(MyQtActivity.m_instance, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());

        mGoogleSignInClient.silentSignIn().addOnCompleteListener(MyQtActivity.m_instance, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task)
            {
                if (task.isSuccessful())
                {
                    Log.d("Word Wizard: Android", "MyGooglePlayGameServices - signInSilently(): success");
                    onConnected(task.getResult());
                }
                else
                {
                    Log.d("Word Wizard: Android", "MyGooglePlayGameServices - signInSilently(): failure", task.getException());
                    onDisconnected();
                }
            }
        });
    }

    /**
     * Only logs; the clients and the sign-in state stay as they are.
     */
    public static void onStop()
    {
        Log.d("Word Wizard: Android-MyGooglePlayGameServices", "onStop(): disconnecting");
    }

    /**
     * Only results with RC_SIGN_IN are handled; any other request code passes through untouched.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_SIGN_IN)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try
            {
                // getResult(ApiException.class) rethrows a failed sign-in as ApiException, so a
                // failure reaches the catch block rather than onConnected.
                GoogleSignInAccount signInAccount = task.getResult(ApiException.class);
                onConnected( signInAccount );
            } catch (ApiException apiException)
            {
                onDisconnected(); // reset
                MyQtActivity.m_instance.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        String message = apiException.getMessage();
                        // A message that is missing or shorter than ten characters is replaced by
                        // the localised generic sign-in error; a 5-character message, for example,
                        // is swapped out.
                        if (message == null || message.isEmpty() || message.length() < 10)
                            message = MyQtActivity.m_instance.getString(R.string.signin_other_error);

                        MyQtActivity.setShowOkDialogFor("Word Wizard", message, MyQtActivity.m_instance.getResources().getString(android.R.string.ok));
                    }
                });
            }
        }
    }

    /**
     * Skipped when no account is cached. The submission sends its request without attaching a
     * listener, so its outcome is never reported.
     */
    public static void submitScore(String leaderboard_id, int score)
    {
        if ( isLoggedIn() )
            Games.getLeaderboardsClient(MyQtActivity.m_instance, GoogleSignIn.getLastSignedInAccount( MyQtActivity.m_instance ) ).submitScore(leaderboard_id, score);
    }

    /**
     * Skipped when signed out; like submitScore, no listener waits on the unlock.
     */
    public static void unLockAchivement(String achievementId)
    {
        if ( isLoggedIn() )
            Games.getAchievementsClient(MyQtActivity.m_instance, GoogleSignIn.getLastSignedInAccount( MyQtActivity.m_instance ) ).unlock(achievementId);
    }


    /**
     * Opens the achievements screen when signed in. If getting the screen's intent fails,
     * handleException shows the status code. When signed out, a plain OK dialog shows the same
     * localised message instead.
     */
    public static void showAchievements()
    {
        // Like submitScore and unLockAchivement, builds its own client from the cached account,
        // because mAchievementsClient is set only by onConnected.
        if ( isLoggedIn() )
            Games.getAchievementsClient(MyQtActivity.m_instance, GoogleSignIn.getLastSignedInAccount( MyQtActivity.m_instance ) ).getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // Started with RC_UNUSED, so whatever this screen returns is ignored
                            // by onActivityResult.
                            MyQtActivity.m_instance.startActivityForResult(intent, RC_UNUSED);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e)
                        {
                            handleException(e, MyQtActivity.m_instance.getString(R.string.achievements_exception));
                        }
                    });
        else
            MyQtActivity.m_instance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    MyQtActivity.setShowOkDialogFor("Word Wizard", MyQtActivity.m_instance.getResources().getString(R.string.achievements_exception), MyQtActivity.m_instance.getResources().getString(com.fyber.fairbid.sdk.R.string.ok));
                }
            });
    }

    /**
     * A non-empty leaderboard_id opens that one leaderboard; an empty one opens the list of all
     * leaderboards. A null id throws at length(), and the outer catch only logs it.
     */
    public static void showLeaderboard(String leaderboard_id)
    {
        if ( isLoggedIn() )
        {
            try{
                if ( leaderboard_id.length() > 0 ) {
                    Games.getLeaderboardsClient( MyQtActivity.m_instance, GoogleSignIn.getLastSignedInAccount( MyQtActivity.m_instance ) ).getLeaderboardIntent( leaderboard_id )
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                // This callback runs after the outer try has already returned, so
                                // a failure to start the activity has to be caught here.
                                try {
                                    MyQtActivity.m_instance.startActivityForResult( intent, RC_LEADERBOARD_UI );
                                } catch (Exception e) {
                                    Log.d( "Word Wizard: Android", "MyGooglePlayGameServices - FAILURE to showLeaderboard - onSuccess()" );
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                handleException( e, MyQtActivity.m_instance.getString( R.string.leaderboards_exception ) );
                            }
                        });
                }
                else {
                    // Same flow as the single-leaderboard branch, but it asks for the intent that
                    // lists every leaderboard.
                    Games.getLeaderboardsClient( MyQtActivity.m_instance, GoogleSignIn.getLastSignedInAccount( MyQtActivity.m_instance ) ).getAllLeaderboardsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                try {
                                    MyQtActivity.m_instance.startActivityForResult( intent, RC_LEADERBOARD_UI );
                                } catch (Exception e) {
                                    Log.d( "Word Wizard: Android", "MyGooglePlayGameServices - FAILURE to showLeaderboard - onSuccess()" );
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                handleException( e, MyQtActivity.m_instance.getString( R.string.leaderboards_exception ) );
                            }
                        });
                }
            } catch ( Exception e )
            {
                Log.d("Word Wizard: Android", "MyGooglePlayGameServices - MAJOR FAILURE to showLeaderboard");
            }
        }
        else
            MyQtActivity.m_instance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    MyQtActivity.setShowOkDialogFor("Word Wizard", MyQtActivity.m_instance.getResources().getString(R.string.leaderboards_exception), MyQtActivity.m_instance.getResources().getString(com.fyber.fairbid.sdk.R.string.ok));
                }
            });
    }

    /**
     * Shows details and a status code in an OK dialog on the UI thread. Exceptions that are not
     * ApiException report status 0.
     */
    private static void handleException(final Exception exception, final String details)
    {
        MyQtActivity.m_instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                int status = 0;

                if (exception instanceof ApiException)
                {
                    ApiException apiException = (ApiException) exception;
                    status = apiException.getStatusCode();
                }

                // The string resource is formatted with details, the status and the exception's
                // string form, in that order.
                MyQtActivity.setShowOkDialogFor("Word Wizard", MyQtActivity.m_instance.getString(R.string.status_exception_error, details, status, exception), MyQtActivity.m_instance.getResources().getString(com.fyber.fairbid.sdk.R.string.ok));
            }
        });
    }

    /**
     * Implemented on the native side; in this class both are called only from runnables on the UI
     * thread.
     */
    public static native void setFetchSaveReady(String key, String data);
    public static native void setPushSaveReady(String key, boolean state);

    /**
     * Sets the Games pop-up view to the activity's root view, then builds every client from this
     * account. The clients come before the optional fetch because fetchSave needs mSnapshotsClient
     * to be set.
     */
    private static void onConnected(GoogleSignInAccount googleSignInAccount)
    {
        MyQtActivity.m_instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d("Word Wizard: Android-MyGooglePlayGameServices", "onConnected(): connected to Google APIs");

                Games.getGamesClient(MyQtActivity.m_instance, googleSignInAccount).setViewForPopups(MyQtActivity.m_instance.getWindow().getDecorView().getRootView());

                mAchievementsClient = Games.getAchievementsClient(MyQtActivity.m_instance, googleSignInAccount);
                mLeaderboardsClient = Games.getLeaderboardsClient(MyQtActivity.m_instance, googleSignInAccount);
                mEventsClient = Games.getEventsClient(MyQtActivity.m_instance, googleSignInAccount);
                mPlayersClient = Games.getPlayersClient(MyQtActivity.m_instance, googleSignInAccount);
                mSnapshotsClient = Games.getSnapshotsClient( MyQtActivity.m_instance, googleSignInAccount );

                // The flag is cleared right after fetchSave starts its asynchronous open, so the
                // connect-time fetch runs once.
                if ( doFetchSaveAtConnect )
                {
                    fetchSave(fetchKeyAtConnect);
                    doFetchSaveAtConnect = false;
                }

                // Set last, once every client exists.
                MyQtActivity.setAppProperty_Bool("isLoggedToGS", true);
            }
        });
    }

    /**
     * Clears the login property and every per-feature client. mGoogleSignInClient is kept so the
     * next sign-in can reuse it.
     */
    private static void onDisconnected() {
        MyQtActivity.m_instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d("Word Wizard: Android-MyGooglePlayGameServices", "onDisconnected()");
                MyQtActivity.setAppProperty_Bool("isLoggedToGS", false);

                mAchievementsClient = null;
                mLeaderboardsClient = null;
                mEventsClient = null;
                mPlayersClient = null;
                mSnapshotsClient = null;
            }
        });
    }

    /**
     * Writes the bytes of value as the snapshot named key and reports true or false through
     * setPushSaveReady. The report comes when the commit finishes or when any step fails.
     * progressValue and playedTimeMillis go into the snapshot metadata together with a timestamped
     * description.
     */
    public static void pushSave(final String key, final String value, final long progressValue, final long playedTimeMillis)
    {
        if ( !doCloudSave )
            return;

        // logIn only starts sign-in, and the client is set later on the UI thread, so this push
        // fails at once.
        if ( mSnapshotsClient == null )
        {
            MyGooglePlayGameServices.logIn();
            MyQtActivity.m_instance.runOnUiThread(new Runnable() { public void run() {  setPushSaveReady(key, false); } });
            return;
        }

        // Passing true creates the snapshot if key does not exist yet.
        mSnapshotsClient.open(key, true, 3)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                    {
                        if ( task.isSuccessful() )
                        {
                            Snapshot snapshot = task.getResult().getData();
                            // getBytes uses the platform default charset. fetchSave decodes with
                            // new String(bytes), also the default, so the text reads back the
                            // same.
                            snapshot.getSnapshotContents().writeBytes(value.getBytes());

                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                    .setProgressValue(progressValue)
                                    .setPlayedTimeMillis(playedTimeMillis)
                                    .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                                    .build();

                            // Checked again because onDisconnected can clear the client while open
                            // is still running.
                            if (mSnapshotsClient != null)
                            {
                                mSnapshotsClient.commitAndClose(snapshot, metadataChange).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                    @Override
                                    public void onComplete(Task<SnapshotMetadata> task)
                                    {
                                        if (task.isSuccessful())
                                        {
                                            Log.d("Word Wizard: Android-MyGooglePlayGameServices", "pushSave-Completed_SUCCESS()");
                                            MyQtActivity.m_instance.runOnUiThread(new Runnable() { public void run() { setPushSaveReady(key, true); } });
                                        } else
                                        {
                                            Log.d("Word Wizard: Android-MyGooglePlayGameServices", "pushSave-Completed_FAIL()");
                                            MyQtActivity.m_instance.runOnUiThread(new Runnable() { public void run() {  setPushSaveReady(key, false); } });
                                        }
                                    }
                                });
                            } else
                            {
                                Log.d("Word Wizard: Android-MyGooglePlayGameServices", "pushSave-Completed_FAIL()");
                                MyQtActivity.m_instance.runOnUiThread(new Runnable() { public void run() {  setPushSaveReady(key, false); } });
                            }

                        } else
                        {
                            MyQtActivity.m_instance.runOnUiThread(new Runnable() { public void run() {  setPushSaveReady(key, false); } });
                        }
                    }
                });
    }

    /**
     * Reads the snapshot named key and passes its text to setFetchSaveReady. An empty string there
     * means either an empty save or a failure.
     */
    public static void fetchSave(final String key)
    {
        if ( !doCloudSave )
            return;

        // As in pushSave: before sign-in there is no client, so the fetch fails at once.
        if ( mSnapshotsClient == null )
        {
            MyGooglePlayGameServices.logIn();
            MyQtActivity.m_instance.runOnUiThread(new Runnable() { public void run() { setFetchSaveReady(key, ""); } });
            return;
        }

        // As in pushSave, passing true creates the snapshot when key has none.
        mSnapshotsClient.open(key, true, 4)
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e)
                {
                    Log.d("Word Wizard: Android-MyGooglePlayGameServices", "Error while opening { Snapshot: " + key + ", error: " + e + " }");
                    // Sends the empty-string failure result for a snapshot that could not be
                    // opened.
                    MyQtActivity.m_instance.runOnUiThread(new Runnable() { public void run() { setFetchSaveReady(key, ""); } });
                }
            })
            .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                @Override
                public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception
                {
                    // When the open failed (the caller already got an empty string), getResult
                    // throws here, the continuation fails, and the complete listener below only logs.
                    Snapshot snapshot = task.getResult().getData();
                    try {
                        return snapshot.getSnapshotContents().readFully();
                    } catch (IOException e) {
                        Log.d("Word Wizard: Android-MyGooglePlayGameServices", "Error while reading Snapshot.", e);

                        // After a read error the caller gets an empty string; the continuation
                        // then yields null, so new String throws in onComplete's try and no second
                        // result is sent.
                        MyQtActivity.m_instance.runOnUiThread(new Runnable() { public void run() { setFetchSaveReady(key, ""); } });
                        Log.d("Word Wizard: Android-MyGooglePlayGameServices", "fetchSave-Completed_FAIL()");
                    }

                    return null;
                }
            })
            .addOnCompleteListener(new OnCompleteListener<byte[]>() {
                @Override
                public void onComplete(Task<byte[]> task)
                {
                    try{
                        // A failed task or null bytes throw here, before anything is sent, so
                        // this catch logs FAIL instead of SUCCESS.
                        final String data = new String(task.getResult());
                        // data is captured as final so the runnable can pass it to native code on
                        // the UI thread.
                        MyQtActivity.m_instance.runOnUiThread(new Runnable(){ public void run() { setFetchSaveReady( key, data ); } });
                        Log.d("Word Wizard: Android-MyGooglePlayGameServices", "fetchSave-Completed_SUCCESS()");
                    }catch(Exception e) { Log.d("Word Wizard: Android-MyGooglePlayGameServices", "fetchSave-Completed_FAIL()", e); }
                }
            });
    }

    /**
     * Opens the snapshot for key and deletes it, and only logs the outcome. No result goes back to
     * native code. Without a client it only starts logIn and sends no failure signal.
     */
    public static void deleteSave(final String key)
    {
        if ( !doCloudSave )
            return;

        if ( mSnapshotsClient == null )
        {
            MyGooglePlayGameServices.logIn();
            return;
        }

        mSnapshotsClient.open(key, true, 1)
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e)
                {
                    Log.d("Word Wizard: Android-MyGooglePlayGameServices", "Error while opening for deletion { Snapshot: " + key + ", error: " + e + " }");
                }
            })
            .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<String>>() {
                @Override
                public Task<String> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception
                {
                    // If the open failed, getResult throws here and the continuation fails. Only
                    // the failure listener above has logged that case.
                    SnapshotMetadata snapshotMetadata = task.getResult().getData().getMetadata();

                    try {
                        // The delete task is returned as the continuation's result. Its listener
                        // logs either the string the delete yields or the error.
                        return mSnapshotsClient.delete(snapshotMetadata).addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (task.isSuccessful())
                                    Log.d("Word Wizard: Android-MyGooglePlayGameServices", "deleteSave " + key + " " + task.getResult() + " - Done");
                                else
                                    Log.d("Word Wizard: Android-MyGooglePlayGameServices", "Error while deleting { Snapshot: " + key + ", error: " + task.getException() + " }");
                            }
                        });
                    } catch (Exception e) {
                        Log.d("Word Wizard: Android-MyGooglePlayGameServices", "Error while reading Snapshot for deletion.", e);
                    }

                    return null;
                }
            });
    }
}
