// Stand-in for Play Games' Games entry point (not served by the registry): Achievements and
// Leaderboards. Unlocked achievements and submitted scores are kept in memory
// for the process; the achievements and leaderboard screens are intents returned to the caller.
// Every call needs a connected client, as with the real service.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "stubs.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARD = "stubs.games.SHOW_LEADERBOARD";
    public static final String EXTRA_ACHIEVEMENTS = "achievements";
    public static final String EXTRA_LEADERBOARD = "leaderboard";
    public static final String EXTRA_SCORE = "score";

    private Games() {
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    /** Achievements. */
    public static final class Achievements {
        /** Ids of the unlocked achievements, in unlock order. */
        public static final Set<String> unlocked = new LinkedHashSet<>();

        private Achievements() {
        }

        /** Unlocks an achievement. */
        public static void unlock(GoogleApiClient client, String achievementId) {
            checkConnected(client);
            synchronized (unlocked) {
                unlocked.add(achievementId);
            }
        }

        /** The achievements screen, listing the unlocked ids. */
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            synchronized (unlocked) {
                return new Intent(ACTION_SHOW_ACHIEVEMENTS)
                        .putStringArrayListExtra(EXTRA_ACHIEVEMENTS, new ArrayList<>(unlocked));
            }
        }
    }

    /** Leaderboards. */
    public static final class Leaderboards {
        /** Best submitted score by leaderboard id. */
        public static final Map<String, Long> scores = new HashMap<>();

        private Leaderboards() {
        }

        /** The leaderboard screen, with the player's best score on it when there is one. */
        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            checkConnected(client);
            Intent intent = new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD, leaderboardId);
            synchronized (scores) {
                Long best = scores.get(leaderboardId);
                if (best != null) {
                    intent.putExtra(EXTRA_SCORE, best.longValue());
                }
            }
            return intent;
        }

        /** Submits a score; the leaderboard keeps the best one. */
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkConnected(client);
            synchronized (scores) {
                Long best = scores.get(leaderboardId);
                if (best == null || score > best) {
                    scores.put(leaderboardId, score);
                }
            }
        }
    }
}
