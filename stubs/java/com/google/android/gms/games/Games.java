/*
 * Keeps one fixed local player, and holds unlocked achievements and each leaderboard's best score
 * in static memory shared by every client; the real service keeps these on its servers for each
 * signed-in player.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Games services, which are not served here. One local player; the unlocked
 * achievements and the best score of each leaderboard are kept in memory, and the screens are
 * intents that carry them. Every call needs a connected client, as the real service does.
 */
public final class Games {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "games.stub.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARD = "games.stub.SHOW_LEADERBOARD";
    public static final String EXTRA_ACHIEVEMENTS = "achievements";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    public static final String EXTRA_BEST_SCORE = "bestScore";

    private static final Set<String> unlocked = new LinkedHashSet<>();
    private static final Map<String, Long> bestScores = new HashMap<>();

    private Games() {
    }

    private static void checkConnected(GoogleApiClient apiClient) {
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    public static final class Achievements {
        public static Intent getAchievementsIntent(GoogleApiClient apiClient) {
            checkConnected(apiClient);
            return new Intent(ACTION_SHOW_ACHIEVEMENTS).putExtra(EXTRA_ACHIEVEMENTS, unlocked.toArray(new String[0]));
        }

        public static void unlock(GoogleApiClient apiClient, String id) {
            checkConnected(apiClient);
            unlocked.add(id);
        }
    }

    public static final class Leaderboards {
        /**
         * The best score is -1 while the leaderboard has none.
         */
        public static Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
            checkConnected(apiClient);
            Long best = bestScores.get(leaderboardId);
            return new Intent(ACTION_SHOW_LEADERBOARD)
                    .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
                    .putExtra(EXTRA_BEST_SCORE, best == null ? -1L : best);
        }

        public static void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
            checkConnected(apiClient);
            Long best = bestScores.get(leaderboardId);
            // Only a higher score replaces the best one here, whereas real leaderboards can also
            // be set to rank smaller scores first.
            if (best == null || score > best) {
                bestScores.put(leaderboardId, score);
            }
        }
    }

    public static final class Players {
        private static final Player LOCAL_PLAYER = new Player("local_player", "Local Player");

        public static String getCurrentPlayerId(GoogleApiClient apiClient) {
            return getCurrentPlayer(apiClient).playerId;
        }

        public static Player getCurrentPlayer(GoogleApiClient apiClient) {
            checkConnected(apiClient);
            return LOCAL_PLAYER;
        }
    }

    public static final class Player {
        private final String playerId;
        private final String displayName;

        private Player(String playerId, String displayName) {
            this.playerId = playerId;
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
