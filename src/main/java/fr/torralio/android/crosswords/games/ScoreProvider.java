package fr.torralio.android.crosswords.games;

import fr.torralio.android.crosswords.games2.ScoreTracker;

public class ScoreProvider {
    private static ScoreTracker instance;

    /**
     * Lazy single instance shared by the whole process; the check is unsynchronized, so two
     * threads calling first could each build one.
     */
    public static ScoreTracker getScoreTracker() {
        if (instance == null) {
            instance = new ScoreTracker();
        }
        return instance;
    }
}
