/*
 * Keeps an in-memory map from grid number to GridFile for the grid files in one private data
 * folder, and owns the ProductStore that records purchases. load() first moves files from up to
 * three older folders into that folder, once, then rebuilds the map by scanning for
 * cw_<number>.cgs names and opens the ProductStore on the same folder. isPaid() triggers load()
 * while needsLoading is set, and enable() sets it again. Grids of purchased games get their key
 * checked against PurchaseTokens.computeChecksum when created or refreshed. Map changes and
 * iteration synchronize on the grids map itself.
 */
package fr.torralio.android.crosswords.cache;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import app.grid.GridFile;

import fr.torralio.android.common.FileUtils;
import fr.torralio.android.common.StringUtils;
import fr.torralio.android.common.TaskCallback;
import fr.torralio.android.crosswords.billing.PurchaseTokens;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GridCache {
    /**
     * Grid files keyed by grid number; this map is also the monitor that load, refreshAll,
     * forEachGrid and the map updates lock on.
     */
    private final SparseArray<GridFile> grids = new SparseArray<>();
    /**
     * Group 1 holds the digits; '*' also matches an empty run, on which Integer.parseInt throws,
     * and loadGridFiles catches that and logs the file as invalid.
     */
    public static final Pattern filePattern = Pattern.compile("cw_([0-9]*)\\.cgs");

    private final File cacheDir;
    /**
     * Legacy folders to migrate from; a HashSet, so candidate paths that resolve to the same
     * canonical folder are kept once.
     */
    private final HashSet<File> cacheDirs = new HashSet<>(4);
    // True while the cache still has to be (re)loaded
    private volatile boolean needsLoading = true;
    /**
     * Purchase and catalogue store, built with a reference back to this cache.
     */
    private final ProductStore wordListCache;

    /**
     * Each candidate folder may be null when canonicalisation fails, and nulls are skipped. The
     * data folder is then removed from the set so it is never treated as a legacy folder. The
     * ProductStore is created last, after cacheDir is set.
     */
    GridCache(Context ctx) {
        File dir1 = getDatabaseDir(ctx);
        File dir2 = getDictionaryDir(ctx);
        File dir3 = getExternalDictionaryDir(ctx);

        if (dir1 != null) {
            cacheDirs.add(dir1);
        }
        if (dir2 != null) {
            cacheDirs.add(dir2);
        }
        if (dir3 != null) {
            cacheDirs.add(dir3);
        }
        this.cacheDir = getGridDataDir(ctx);
        cacheDirs.remove(this.cacheDir);
        wordListCache = new ProductStore(ctx, this);

    }

    // Parent folder of the application databases
    private static File getDatabaseDir(Context ctx) {
        try {
            // getDatabasePath resolves a name inside the databases folder; the name only serves to
            // reach that folder as its parent.
            return ctx.getDatabasePath("foo").getParentFile().getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
    }

    // Moves the files of a legacy folder into the cache folder, keeping existing ones
    private void migrateFolder(File fld) {
        if (fld.exists() && fld.isDirectory()) {
            // listFiles is used only to visit each entry: the filter moves files as a side effect
            // and returns false, so the returned array stays empty.
            fld.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File src = new File(dir, filename);
                    File dst = new File(cacheDir, filename);
                    // A file already present in the data folder wins and the legacy copy stays
                    // where it is; subfolders are not moved.
                    if (!dst.exists()) {
                        if (src.isFile()) {
                            FileUtils.moveFile(src, dst);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Builds a GridFile for the path without reading its contents; for a purchased game the key
     * check in applyGridSize runs first, and the header is read later through reloadGrid.
     */
    GridFile createGrid(String filename, final int gameNumber) {
        final GridFile g = new GridFile(filename);
        if(wordListCache != null) {
            applyGridSize(g, gameNumber);
        }
        return g;
    }

    /**
     * Inverse of parseGridNumber: 42 gives cw_42.cgs, which filePattern matches with group 42.
     */
    public static String gridFileName(int gridNumber) {
        return "cw_" + gridNumber + ".cgs";
    }

    private void migrateLegacyFolders() {
        // An empty marker file in the data folder records that migration has run, so later load()
        // calls skip it.
        File mf = new File(cacheDir, "migrated");
        if (!mf.exists()) {
            Log.d("ACME_CW", "Migrating legacy folders...");
            for (File f : cacheDirs) {
                migrateFolder(f);
            }
            FileUtils.createEmptyFile(mf);
            Log.d("ACME_CW", "Migration done.");
        }
    }

    private void loadGridFiles() {
        // Same listFiles pattern as migrateFolder: the filter fills grids and returns false.
        cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".cgs")) {
                    GridFile g = null;
                    int gameNumber = 0;
                    try {
                        // Names without a number give 0, which is never stored; a name like
                        // cw_.cgs makes parseInt throw and is logged and skipped below.
                        gameNumber = parseGridNumber(filename);
                        if (gameNumber != 0) {
                            // The grid is only created here; its header is read lazily when
                            // getGrid calls reloadGrid.
                            g = createGrid(dir + File.separator + filename, gameNumber);
                            grids.put(gameNumber, g);
                        }
                    } catch (Exception e) {
                        Log.w("ACME_CW", "Found invalid file in " + dir.getAbsolutePath() + ": " + filename, e);
                    }
                }
                return false;
            }
        });
    }

    public ProductStore getWordListCache() {
        return wordListCache;
    }

    boolean needsLoading() { return needsLoading; }

    /**
     * True when the user has bought anything: no-ads, a donation or a pack. The purchases are read
     * by load(), which runs first when the cache has not been loaded yet.
     */
    public boolean isPaid() {
        if (needsLoading) {
            load();
        }
        return wordListCache.hasPurchase();
    }
    /**
     * Holds the grids lock for the whole rebuild, so forEachGrid, refreshAll and loadGridFile
     * never see a half-filled map. Migration runs first so moved files are picked up by the scan,
     * and the map is cleared before scanning so grids gone from disk drop out. needsLoading is
     * cleared last, so an exception part-way leaves it set and the next isPaid() or grid-list task
     * loads again.
     */
    public void load() {
        synchronized (grids) {
            migrateLegacyFolders();

            clearGrids();
            loadGridFiles();

            wordListCache.open(cacheDir);

            needsLoading = false;
        }
    }

    /**
     * Calls unloadAll on every cached GridFile; the entries stay in the map, so later getGrid
     * calls hand back the same objects.
     */
    public final void refreshAll() {
        synchronized (grids) {
            int n = grids.size();
            for(int i = 0; i < n; i++) {
                GridFile cf = grids.valueAt(i);
                cf.unloadAll();
            }
        }
    }

    /**
     * Uses find(), so the pattern may sit anywhere in the string, a full path included:
     * /x/cw_7.cgs yields 7. Returns 0 when nothing matches; digits beyond the int range make
     * parseInt throw.
     */
    public static int parseGridNumber(String s) {
        Matcher m = filePattern.matcher(s);
        if (m.find()) {
            String digits = m.group(1);
            if (digits != null) {
                return Integer.parseInt(digits);
            }
        }
        return 0;
    }
    private static File getExternalDictionaryDir(Context ctx) {
        try {
            // Builds <external storage>/DictionariesACME/.grids.fld; null comes back only when
            // canonicalisation throws.
            return new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "DictionariesACME" + File.separator + ".grids.fld").getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
    }

    private static File getGridDataDir(Context ctx) {
        // getDir creates the folder if needed; when canonicalisation fails the non-canonical
        // folder is kept, so this never returns null.
        File f = ctx.getDir("grd_data", Context.MODE_PRIVATE);
        try {
            f = f.getCanonicalFile();
        } catch (IOException e) {
        }
        return f;
    }

    // Falls back to the external storage folder below KitKat or on failure
    private static File getDictionaryDir(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // getExternalFilesDir returns null when shared storage is unavailable, and then
                // the fallback below is used.
                File dir = ctx.getExternalFilesDir(null);
                if(dir != null) {
                    return new File(dir.getAbsoluteFile() + File.separator + "DictionariesACME" + File.separator + ".grids.fld").getCanonicalFile();
                }
            } catch (IOException e) {
            }
        }
        return getExternalDictionaryDir(ctx);
    }

    public File getWordListFile() {
        // Catalogue file that GridListTask replaces after each successful download.
        return new File(cacheDir, "cwlstcache.xml");
    }

    public File getCacheDir() {
        return cacheDir;
    }

    /**
     * Reads the header on first access; returns null for an unknown number or an unreadable
     * header, while the map entry itself stays in place.
     */
    public final GridFile getGrid(int gameNumber) {
        return reloadGrid(grids.get(gameNumber), gameNumber);
    }

    /**
     * Re-runs the purchase key check on a grid already in the map; zero and unknown numbers are
     * ignored.
     */
    void refreshGrid(int gameNumber) {
        if (gameNumber != 0) {
            GridFile g = grids.get(gameNumber);
            if (g != null) {
                applyGridSize(g, gameNumber);
            }
        }
    }

    public void clearGrids() {
        synchronized (grids) {
            grids.clear();
        }
    }

    public String getGridPath(int id) {
        // For id 7 this gives <cacheDir>/cw_7.cgs.
        return cacheDir.getAbsolutePath() + File.separator + gridFileName(id);
    }

    public String getGridPathFor(Product product) {
        return getGridPath(product.getProductNumber());
    }

    // Resets a purchased grid whose key does not match the expected one
    private void applyGridSize(GridFile g, int gameNumber) {
        // After a reset the expected value is stored as the grid's key, so a later check on the
        // same object leaves it alone; grids of games not purchased are never touched.
        if (wordListCache != null && gameNumber != 0) {
            if (wordListCache.isGamePurchased(gameNumber)) {
                int s = PurchaseTokens.computeChecksum(gameNumber);
                if (s != g.getKey()) {
                        g.reset();
                        g.setKey(s);
                }
            }
        }
    }

    private GridFile reloadGrid(GridFile g, int gameNumber) {
        try {
            // Reads only while hasGridId() is false; the read locks the GridFile itself, the same
            // monitor GridFileTask holds while merging from an old grid.
            if (g != null && !g.hasGridId()) {
                synchronized (g) {
                    g.readHeader(false);
                }
            }
        } catch (IOException e) {
            Log.w("ACME_CW", "Can't load " + gameNumber + ": " + StringUtils.getMessageChain(e));
            // An unreadable header turns into a null result instead of an exception.
            g = null;
        }
        return g;
    }

    /**
     * The file is not removed but renamed to <name>.bak, replacing any earlier backup; the map
     * entry is then dropped so getGrid returns null.
     */
    public void deleteGrid(int gameNumber) {
        final File f = new File(getGridPath(gameNumber));
        if (f.exists()) {
            final File bak = new File(f.getAbsolutePath() + ".bak");
            bak.delete();
            f.renameTo(bak);
        }
        synchronized (grids) {
            grids.delete(gameNumber);
        }
    }

    /**
     * Called after a download: creates the grid, reads its header and stores it, or removes any
     * old entry when the header can't be read so stale data is not served; read errors come back
     * as null.
     */
    GridFile loadGridFile(final String absPath, int gameNumber) throws IOException {
        GridFile n = createGrid(absPath, gameNumber);

        // Read headers(!)
        n = reloadGrid(n, gameNumber);

        synchronized (grids) {
            if (n == null) {
                grids.remove(gameNumber);
            } else {
                grids.put(gameNumber, n);
            }
            return n;
        }
    }

    /**
     * The callback runs on the caller's thread while the grids lock is held, so it must not wait
     * on another thread that needs that lock. onStart and onComplete are called even for an empty
     * map.
     */
    public void forEachGrid(TaskCallback<GridFile> callback) {
        synchronized (grids) {
            callback.onStart();
            int n = grids.size();
            for(int i = 0; i < n; i++) {
                callback.onResult(grids.valueAt(i));
            }
            callback.onComplete();
        }
    }

    public void enable() {
        // Only marks the cache stale; the reload happens on the next isPaid() call or grid-list
        // task.
        needsLoading = true;
    }
}
