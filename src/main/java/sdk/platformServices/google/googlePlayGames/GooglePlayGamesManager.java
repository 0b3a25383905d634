/*
 * Drives Google Play Games sign-in, achievements and leaderboards through static state, and
 * reports sign-in outcomes to native code. init captures the loader activity and adds an
 * activity-result listener once per activity. It then creates a fresh GameHelper and starts a
 * user-initiated sign-in on the UI thread. The other methods post work through runOnUiThread,
 * which calls init first if no activity has been captured. Those methods return without doing
 * anything when the helper has no API client, and they swallow exceptions. Sign-in results from
 * the GameHelper listener and from activity results go to onSignInFailed or onSignInSucceeded,
 * which call the native methods.
 */
package sdk.platformServices.google.googlePlayGames;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.games.Games;
import com.jalnodor.loader.JalnodorLoaderActivity;

public class GooglePlayGamesManager {

    public GooglePlayGamesManager() {

    }

    private static GooglePlayGamesManager instance;
    private static JalnodorLoaderActivity activity;
    /**
     * init compares this with activity, so it differs only when the loader instance has changed
     * since the listener was last added.
     */
    private static JalnodorLoaderActivity listenedActivity;
    private static GameHelper helper;
    /**
     * These codes are passed to startActivityForResult so the result listener can tell the Games
     * screens apart from sign-in results (GameHelper.RC_RESOLVE) and from everything else.
     */
    private static int REQUEST_ACHIEVEMENTS = 11111;
    private static int REQUEST_LEADERBOARDS = 22222;
    private static int REQUEST_ALL_LEADERBOARDS = 33333;

    /**
     * Besides signing out, this reports failure to native code so the native side sees the player
     * as signed out. It does nothing before init has created a helper.
     */
    public static void signOut() {
        if (helper != null) {
            helper.signOut();
            onSignInFailed();
        }
    }

    public static void init() {
        // activity is set before anything is posted, so the runOnUiThread call below finds it
        // non-null and does not call init again.
        activity = JalnodorLoaderActivity.instance;

        // A helper that is still connecting is disconnected before the new helper below replaces
        // it.
        if (helper != null && helper.isConnecting()) {
            helper.disconnect();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener serves every later helper, so it is added once for each activity.
                if (listenedActivity != activity) {
                    listenedActivity = activity;
                    activity.addOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {

                        @Override
                        public boolean onActivityResult(int requestCode, int resultCode,
                                                        Intent data) {
                            // The listener reads the static helper each time it runs, so it acts
                            // on the newest helper created by init. For the Games screens, result
                            // code 10001 signs out and reports failure, and any other result code
                            // is ignored.
                            if (requestCode == GooglePlayGamesManager.REQUEST_ACHIEVEMENTS
                                    || requestCode == GooglePlayGamesManager.REQUEST_LEADERBOARDS
                                    || requestCode == GooglePlayGamesManager.REQUEST_ALL_LEADERBOARDS) {
                                // activity result when user selects achievement/leaderboard

                                if (resultCode == 10001) {
                                    helper.signOut();
                                    onSignInFailed();
                                }

                            } else if (requestCode == GameHelper.RC_RESOLVE) {
                                // sign in activity result
                                helper.onActivityResult(requestCode, resultCode, data);
                            } else if (!helper.isSignedIn()) {
                                // A result with any other request code counts as a sign-in failure
                                // while the helper is not signed in. The listener returns true for
                                // every request code.
                                onSignInFailed();
                            }

                            return true;
                        }
                    });
                }

                helper = new GameHelper(activity, 1);
                helper.setup(new GameHelper.GameHelperListener() {
                    @Override
                    public void onSignInFailed() {
                        GooglePlayGamesManager.onSignInFailed();
                    }

                    @Override
                    public void onSignInSucceeded() {
                        GooglePlayGamesManager.onSignInSucceeded();
                    }
                });
                // The helper is started with the activity before sign-in begins. The outcome
                // arrives through the listener above or through the RC_RESOLVE result forwarded by
                // the activity listener.
                helper.onStart(activity);
                helper.beginUserInitiatedSignIn();
            }
        });

    }


    public static void showAchievements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing API client means the Games UI is not opened. Exceptions are caught and
                // dropped, so the caller and native code receive nothing in either case.
                try {
                    if (helper.getApiClient() == null) {
                        return;
                    }

                    activity.startActivityForResult(
                            Games.Achievements.getAchievementsIntent(helper.getApiClient()), REQUEST_ACHIEVEMENTS);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Uses the same guard as showAchievements, and the result comes back under
     * REQUEST_LEADERBOARDS.
     */
    public static void showLeaderBoard(final String leaderboardId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (helper.getApiClient() == null) {
                        return;
                    }

                    activity.startActivityForResult(
                            Games.Leaderboards.getLeaderboardIntent(helper.getApiClient(), leaderboardId), REQUEST_LEADERBOARDS);
                } catch (Exception e) {

                }
            }
        });

    }

    public static void reportAchievement(final String achievementID) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (helper.getApiClient() == null) {
                        return;
                    }
                    // The unlock is sent without waiting for a result, and nothing is reported to
                    // native code.
                    Games.Achievements.unlock(helper.getApiClient(), achievementID);
                } catch (Exception e) {

                }
            }
        });

    }


    public static void reportScore(final String leaderBoardID, final int score) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (helper.getApiClient() == null) {
                        return;
                    }
                    // The score is submitted without waiting for a result. A null client or any
                    // exception ends the call silently.
                    Games.Leaderboards.submitScore(helper.getApiClient(), leaderBoardID,
                            score);
                } catch (Exception e) {

                }
            }
        });

    }


    public static void onSignInFailed() {
        nativeOnSignInFailed();
    }

    /**
     * Reads the player ID and display name from the current API client, so it is meant to run
     * after a successful connection, as the GameHelper listener calls it.
     */
    public static void onSignInSucceeded() {
        nativeOnSignInSucceeded(Games.Players.getCurrentPlayerId(helper.getApiClient()), Games.Players.getCurrentPlayer(helper.getApiClient()).getDisplayName());
    }

    /**
     * When no activity is captured yet, init posts the sign-in setup first. Called off the UI
     * thread, both runnables are then queued in order, so setup runs before the requested action.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (activity == null) {
            init();
        }
        activity.runOnUiThread(runnable);
    }


    public static native void nativeOnSignInSucceeded(String userID, String displayName);

    public static native void nativeOnSignInFailed();

}
