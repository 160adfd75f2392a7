/*
 * Writes sample packs into a temporary folder and scores their grids with fresh ScoreTracker
 * instances. The tests check the points per grid type and solving time, the halving per help, and
 * that a grid counts only once, and only when solved, towards the total score and achievements.
 */
package fr.torralio.android.crosswords.games2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.grid.GridDescription;
import app.grid.GridFile;

import gameserver.PackWriter;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreTrackerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private GridFile pack(String name) throws IOException {
        File f = new File(dir.getRoot(), name + ".cgs");
        // Every pack is written with id 7, version 1 and 0 as its last argument, and then its
        // header is read so its grid descriptors can be used.
        PackWriter.read(new File("stubs/gameserver/packs/" + name + ".txt")).write(f, 7, 1, 0);
        GridFile g = new GridFile(f.getPath());
        g.readHeader(true);
        return g;
    }

    private static GridDescription solved(GridFile g, int grid, int helps, int timeMs) {
        GridDescription d = g.getDescriptor(grid);
        d.setSolved(true);
        // The help count is stored as the grid's filled count.
        d.setFilledCount(helps);
        d.setElapsedTime(timeMs);
        return d;
    }

    /** Points a new tracker gives the pack's first grid. */
    private static long points(GridFile g, int helps, int timeMs) {
        // A new tracker for each call keeps earlier grids out of the total.
        ScoreTracker tracker = new ScoreTracker();
        tracker.scoreGame(g, solved(g, 0, helps, timeMs));
        return tracker.getTotalScore();
    }

    @Test
    public void pointsByGridTypeAndTimeHalvedPerHelpAndNoneFrom32Helps() throws IOException {
        // Base points differ by grid type: 400, 300, 200 and 500 for a crossword. Up to 60000 ms
        // multiplies them by 4, up to 300000 ms by 3, up to 600000 ms by 2, and beyond that by 1.
        assertEquals(400 * 4, points(pack("arrowwords"), 0, 60000));
        assertEquals(300 * 4, points(pack("sudoku"), 0, 60000));
        assertEquals(200 * 4, points(pack("binary"), 0, 60000));
        GridFile crosswords = pack("crosswords");
        assertEquals(500 * 4, points(crosswords, 0, 60000));
        assertEquals(500 * 3, points(crosswords, 0, 300000));
        assertEquals(500 * 2, points(crosswords, 0, 600000));
        assertEquals(500, points(crosswords, 0, 600001));
        // One help halves the base: 500 becomes 250. At 32 helps nothing is left.
        assertEquals(250, points(crosswords, 1, 600001));
        assertEquals(0, points(crosswords, 32, 60000));
    }

    @Test
    public void gridCountsOnceOnlyWhenSolvedTowardsItsAchievements() throws IOException {
        GridFile crosswords = pack("crosswords");
        ScoreTracker tracker = new ScoreTracker();
        // An unsolved grid is not scored.
        assertFalse(tracker.scoreGame(crosswords, crosswords.getDescriptor(1)));
        assertTrue(tracker.scoreGame(crosswords, solved(crosswords, 0, 0, 30000)));
        for (int i = 0; i < 10; i++) {
            // Scoring the same solved grid again returns false and adds nothing, so the total
            // stays 2000.
            assertFalse(tracker.scoreGame(crosswords, crosswords.getDescriptor(0)));
        }
        assertEquals(2000, tracker.getTotalScore());
        assertTrue(tracker.isUnlocked(0));
        assertTrue(tracker.isUnlocked(1));
        // Two grids solved within a minute without help, or ten grids: not by one grid twice.
        assertFalse(tracker.isUnlocked(3));
        assertFalse(tracker.isUnlocked(5));
        tracker.scoreGame(crosswords, solved(crosswords, 1, 0, 30000));
        assertTrue(tracker.isUnlocked(3));
        // A second solved grid in 30 s unlocks achievement 3 and doubles the total to 4000.
        assertEquals(4000, tracker.getTotalScore());
    }
}
