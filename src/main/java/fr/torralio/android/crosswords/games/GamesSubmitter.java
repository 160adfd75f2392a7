/*
 * Pushes the score tracker's total and unlocked achievements to the games API, and opens the
 * leaderboard and achievement screens for a given activity. The last score and the sent flags are
 * static, so they are shared by every instance and last for the process. A score is submitted only
 * when it differs from the last one sent, and each achievement unlock is sent at most once.
 */
package fr.torralio.android.crosswords.games;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import fr.torralio.android.crosswords.games.ScoreProvider;
import fr.torralio.android.crosswords.games2.ScoreTracker;

public class GamesSubmitter {

    /**
     * The order matters: index i here is the same index passed to ScoreTracker.isUnlocked(i).
     */
    private static final String[] achievementIds = new String[]{
            "CgkIiIeL3uwMEAIQAQ",
            "CgkIiIeL3uwMEAIQAg",
            "CgkIiIeL3uwMEAIQAw",
            "CgkIiIeL3uwMEAIQBA",
            "CgkIiIeL3uwMEAIQBQ",
            "CgkIiIeL3uwMEAIQBg",
            "CgkIiIeL3uwMEAIQBw",
            "CgkIiIeL3uwMEAIQCA",
            "CgkIiIeL3uwMEAIQCQ",
            "CgkIiIeL3uwMEAIQCg",
            "CgkIiIeL3uwMEAIQCw",
            "CgkIiIeL3uwMEAIQDA",
            "CgkIiIeL3uwMEAIQDQ",
    };
    // Achievements already sent during this process
    private static final boolean[] reported = new boolean[achievementIds.length];
    /**
     * Starting at 0 means a total of 0 is never submitted: 0 equals lastScore, so the branch is
     * skipped.
     */
    private static long lastScore = 0L;

    public void unlockAchievement(GoogleApiClient apiClient, int achievementId) {
        // The index must be within 0 to achievementIds.length - 1, or the array access throws.
        if(! reported[achievementId]){
            Log.d("NGHGS_CW", "gg uac "+achievementId);
            Games.Achievements.unlock(apiClient, achievementIds[achievementId]);
            // The flag is set only after unlock() returns, so a throwing call leaves it false and
            // the unlock is tried again on the next submission.
            reported[achievementId] = true;
        }
    }

    public void showLeaderboards(Activity signInActivity, GoogleApiClient apiClient) {
        // The result comes back to the activity's onActivityResult with request code 31314, which
        // differs from the 31313 used for achievements.
        signInActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(apiClient, "CgkIiIeL3uwMEAIQEA"), 31314);
    }

    public void submitScore(GoogleApiClient apiClient) {
        ScoreTracker scoreTracker = ScoreProvider.getScoreTracker();
        long score = scoreTracker.getTotalScore();
        if(score != lastScore) {
            lastScore = score;
            Log.d("NGHGS_CW", "gg scr " + score);
            Games.Leaderboards.submitScore(apiClient, "CgkIiIeL3uwMEAIQEA", score);
        }
        // Runs on every call, but indexes already flagged are skipped inside unlockAchievement.
        for(int i=0; i< achievementIds.length; i++) {
            if(scoreTracker.isUnlocked(i))
                unlockAchievement(apiClient, i);
        }
    }

    public void showAchievements(Activity signInActivity, GoogleApiClient apiClient) {
        signInActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 31313);
    }

}
