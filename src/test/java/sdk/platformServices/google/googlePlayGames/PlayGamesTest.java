/*
 * Robolectric tests of GooglePlayGamesManager, checked through the sign-in callbacks it sends to
 * native code and the screens it starts for a result. The sign-in answer arrives on the main
 * looper, so signInCalls and nextScreen idle it before reading. Sign-out, screen results and
 * sign-in resolutions are driven by hand through the shadow activity.
 */
package sdk.platformServices.google.googlePlayGames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.jalnodor.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.stream.Collectors;

public class PlayGamesTest extends AppTestBase {

    /**
     * Keeps only nativeOnSignIn calls, so the order of success and failure reports can be checked.
     */
    private List<String> signInCalls() {
        shadowOf(Looper.getMainLooper()).idle();
        return nativeCalls().stream().filter(c -> c.startsWith("nativeOnSignIn")).collect(Collectors.toList());
    }

    /**
     * Gives null when no screen has been started since the last read.
     */
    private ShadowActivity.IntentForResult nextScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void signedInPlayerReportsAndSeesScores() {
        GooglePlayGamesManager.init();
        assertEquals(List.of("nativeOnSignInSucceeded local_player Local Player"), signInCalls());
        GooglePlayGamesManager.reportAchievement("first_gold");
        GooglePlayGamesManager.reportScore("depth", 120);
        // The lower 80 does not replace 120, so the leaderboard screen carries 120 as the best
        // score.
        GooglePlayGamesManager.reportScore("depth", 80);

        GooglePlayGamesManager.showAchievements();
        ShadowActivity.IntentForResult achievements = nextScreen();
        assertEquals(11111, achievements.requestCode);
        assertArrayEquals(new String[]{"first_gold"}, achievements.intent.getStringArrayExtra(Games.EXTRA_ACHIEVEMENTS));
        GooglePlayGamesManager.showLeaderBoard("depth");
        ShadowActivity.IntentForResult leaderboard = nextScreen();
        assertEquals(22222, leaderboard.requestCode);
        assertEquals("depth", leaderboard.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
        assertEquals(120L, leaderboard.intent.getLongExtra(Games.EXTRA_BEST_SCORE, 0));
    }

    @Test
    public void signOutFromAScreenOrByCallReportsFailure() {
        GooglePlayGamesManager.init();
        shadowOf(Looper.getMainLooper()).idle();
        GooglePlayGamesManager.showLeaderBoard("depth");
        // Returning result code 10001 from the leaderboard screen is expected to report a sign-in
        // failure; after that, no screen opens.
        shadowOf(activity).receiveResult(nextScreen().intent, 10001, null);
        assertEquals(List.of("nativeOnSignInSucceeded local_player Local Player", "nativeOnSignInFailed"), signInCalls());
        GooglePlayGamesManager.showAchievements();
        assertNull(nextScreen());
        // signOut is expected to report failure again as the third call, even after the screen has
        // already ended the sign-in.
        GooglePlayGamesManager.signOut();
        assertEquals("nativeOnSignInFailed", signInCalls().get(2));
    }

    @Test
    public void signInResolutionConnectsOnlyWhenOk() {
        GooglePlayGamesManager.init();
        shadowOf(Looper.getMainLooper()).idle();
        GooglePlayGamesManager.signOut();
        Intent resolution = new Intent("resolve");
        // The manager treats 9001 as a sign-in resolution: a cancelled result reports failure, and
        // only RESULT_OK connects and reports success.
        activity.startActivityForResult(resolution, 9001);
        shadowOf(activity).receiveResult(resolution, Activity.RESULT_CANCELED, null);
        activity.startActivityForResult(resolution, 9001);
        shadowOf(activity).receiveResult(resolution, Activity.RESULT_OK, null);
        assertEquals(List.of("nativeOnSignInSucceeded local_player Local Player", "nativeOnSignInFailed",
                "nativeOnSignInFailed", "nativeOnSignInSucceeded local_player Local Player"), signInCalls());
    }
}
