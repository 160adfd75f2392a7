/*
 * Keeps a running score and 13 achievement countdowns from solved grids, and stores them in a
 * private file. Each counter holds the steps still needed, progressAchievement decrements it, and
 * reaching 0 means unlocked. scoreGame credits each solved game id only once by recording it in
 * seenGames. initialize restores saved state, or rebuilds it by scanning every grid in the
 * GridCache and then saves it.
 */
package fr.torralio.android.crosswords.games2;

import android.content.Context;
import android.util.Log;

import app.collections.LongList;
import app.grid.GridDescription;
import app.grid.GridFile;

import fr.torralio.android.common.TaskCallback;
import fr.torralio.android.crosswords.cache.GridCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ScoreTracker  {
    /**
     * Name of the app-private file read by loadState and written by saveState.
     */
    private static final String STATE_FILE = "scmst";
    /**
     * Ids of games already credited, so a rescan or a repeated call cannot count a game twice.
     */
    private LongList seenGames = new LongList(64);
    /**
     * Remaining steps per achievement, indexed 0 to 12; 0 means unlocked.
     */
    private short[] achievements = new short[13];
    private long totalScore;
    private boolean initialized = false;

    public ScoreTracker() {
        reset();
    }

    /**
     * Only valid for indexes 0 to 12; anything else throws ArrayIndexOutOfBoundsException.
     */
    public boolean isUnlocked(int achievement) {
        return this.achievements[achievement] == 0;
    }

    /**
     * Restores the starting thresholds; for example, achievement 7 needs 100 credited games. It
     * clears score and seen ids but leaves the initialized flag alone.
     */
    public void reset() {
        this.achievements[0] = 1;
        this.achievements[1] = 1;
        this.achievements[2] = 1;
        this.achievements[3] = 2;
        this.achievements[4] = 2;
        this.achievements[5] = 10;
        this.achievements[6] = 50;
        this.achievements[7] = 100;
        this.achievements[8] = 10;
        this.achievements[9] = 50;
        this.achievements[10] = 100;
        this.achievements[11] = 200;
        this.achievements[12] = 200;
        this.totalScore = 0L;
        this.seenGames.clear();
    }

    public long getTotalScore() {
        return this.totalScore;
    }

    /**
     * Only solved games not seen before are credited. Returns true if any achievement unlocked on
     * this call or any points were earned.
     */
    public boolean scoreGame(GridFile grid, GridDescription descr) {
        boolean achievement = false;
        if ((descr.isSolved()) && (!this.seenGames.contains(descr.getId()))) {
            this.seenGames.add(descr.getId());

            // Counters 0, 5, 6 and 7 advance on every newly credited game.
            achievement |= progressAchievement(0);
            achievement |= progressAchievement(5);
            achievement |= progressAchievement(6);
            achievement |= progressAchievement(7);
            // Grid types 1 and 2 advance counter 12, types 3 and 4 advance counter 11, and other
            // types advance neither.
            switch (grid.getGridType()) {
                case 1:
                case 2:
                    achievement |= progressAchievement(12);
                    break;
                case 3:
                case 4:
                    achievement |= progressAchievement(11);
            }
            int letters = descr.getFilledCount();
            int time = descr.getElapsedTime();
            // These counters, and the elapsed-time ones, only advance when getFilledCount is 0.
            if (letters == 0) {
                achievement |= progressAchievement(1);
                achievement |= progressAchievement(8);
                achievement |= progressAchievement(9);
                achievement |= progressAchievement(10);
                if (time <= 60000) {
                    achievement |= progressAchievement(3);
                }
                if (time <= 300000) {
                    achievement |= progressAchievement(4);
                }
            }
            int score = 0;

            // Each threshold met adds 1: elapsed 45000 gives 4, 200000 gives 3, 500000 gives 2,
            // and anything over 600000 stays at 1.
            int timeMultiplier = 1;
            if (time <= 60000) {
                timeMultiplier++;
            }
            if (time <= 300000) {
                timeMultiplier++;
            }
            if (time <= 600000) {
                timeMultiplier++;
            }
            switch (grid.getGridType()) {
                case 1:
                    score = 400;
                    break;
                case 2:
                    score = 500;
                    break;
                case 3:
                    score = 300;
                    break;
                case 4:
                    score = 200;
            }
            score *= timeMultiplier;
            // Each filled letter halves the score. For example, type 2 at multiplier 4 gives 2000,
            // and with 3 letters earns 2000 >>> 3 = 250. The 32 cutoff is needed because Java
            // masks int shift counts to 5 bits, so 2000 >>> 32 would give 2000 back.
            int earned = letters < 32 ? score >>> letters : 0;
            // Earning points alone makes scoreGame return true, even with no achievement unlocked.
            if (earned > 0) {
                achievement = true;
            }
            this.totalScore += earned;
        }
        return achievement;
    }

    /**
     * Decrements only positive counters, so an unlocked counter stays at 0. Returns true only on
     * the step that reaches 0.
     */
    private boolean progressAchievement(int achievement) {
        boolean unlocked = false;
        if (this.achievements[achievement] > 0) {
            this.achievements[achievement] =(short)(this.achievements[achievement] - 1);
            if (this.achievements[achievement] == 0) {
                unlocked = true;
                Log.d("NGHS", "SCMAN unlocked achievement " + achievement);
            }
        }
        return unlocked;
    }

    /**
     * Advances achievement 2 when every entry of a non-empty grid is complete.
     */
    public boolean checkWinAchievement(GridFile grid) {
        int entries = grid.getEntryCount();
        if ((entries > 0) && (grid.getProgress() == entries)) {
            return progressAchievement(2);
        }
        return false;
    }

    /**
     * Rebuilds everything from scratch with reset. Each grid is locked while in use; a grid that
     * was not loaded has its header read and is reset afterwards, so it is left unloaded as
     * before. A failing grid is logged and skipped.
     */
    private void scoreAllGames(GridCache cache) {
        reset();
        final long start = System.nanoTime();
        cache.forEachGrid(new TaskCallback<GridFile>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onResult(GridFile gridFile) {
                try{
                    synchronized(gridFile){
                        boolean purge = !gridFile.isLoaded();
                        if(purge){
                            gridFile.readHeader(true);
                        }
                        checkWinAchievement(gridFile);
                        int count = gridFile.getLoadedCount();
                        for (int i = 0; i < count; i++) {
                            scoreGame(gridFile, gridFile.getDescriptor(i));
                        }
                        if(purge){
                            gridFile.reset();
                        }
                    }
                }catch(Exception e){ Log.d("NGHS_CW", "raas", e); }
            }
        });
        long stop = System.nanoTime();

        Log.d("NGHS", "SCMAN totalScore = " + this.totalScore + "  " + (stop - start) / 1000000L);
    }

    /**
     * Runs once per instance. A missing, corrupt or wrong-version state file triggers a full
     * rescan whose result is saved straight away.
     */
    public void initialize(Context context, GridCache grid) {
        if (!this.initialized) {
            reset();
            if (!loadState(context)) {
                scoreAllGames(grid);
                saveState(context);
            }
            this.initialized = true;
        }
    }

    /**
     * Format: int version 1, long total, int count followed by that many shorts, int count
     * followed by that many longs. On any failure the file is deleted so the next load rebuilds
     * it.
     */
    public void saveState(Context context) {
        try {
            FileOutputStream fout = context.openFileOutput(STATE_FILE,Context.MODE_PRIVATE);
            DataOutputStream out = new DataOutputStream(fout);
            out.writeInt(1);
            out.writeLong(this.totalScore);
            int size = this.achievements.length;
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                out.writeShort(this.achievements[i]);
            }
            size = this.seenGames.getSize();
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                out.writeLong(this.seenGames.get(i));
            }
            fout.close();
            out.close();
        } catch (Exception e) {
            context.deleteFile(STATE_FILE);
            Log.d("NGHS_CW", "", e);

        }
    }

    /**
     * Returns false without deleting the file when it is missing or has the wrong version; the
     * rescan that follows then overwrites it. Other errors delete the file. Saved counters beyond
     * 13 are read and dropped, and absent ones keep their reset values.
     */
    private boolean loadState(Context context) {
        try {
            FileInputStream fin = context.openFileInput(STATE_FILE);
            DataInputStream in = new DataInputStream(fin);
            int version = in.readInt();
            boolean success = version == 1;
            if (success) {
                this.totalScore = in.readLong();
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    short val = in.readShort();
                    if (i < this.achievements.length) {
                        this.achievements[i] = val;
                    }
                }
                size = in.readInt();
                this.seenGames.clear();
                this.seenGames.ensureCapacity(size);
                for (int i = 0; i < size; i++) {
                    this.seenGames.add(in.readLong());
                }
            }
            fin.close();
            in.close();
            return success;
        } catch (FileNotFoundException e) {

        } catch (Exception e) {
            context.deleteFile(STATE_FILE);
            Log.d("NGHS_CW", "", e);
        }
        return false;
    }
}
