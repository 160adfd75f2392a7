/*
 * Runs the network side of the grid cache. GridListTask loads the cache if needed, shows the
 * cached signed catalogue, downloads a fresh one from the mirrors when it is missing, unreadable,
 * expired or forced, and reports each PriceTable to a WordListListener. GridFileTask downloads one
 * product's grid to a temporary file, optionally merges progress from the old grid, renames the
 * file into place and registers it through GridCache.loadGridFile. Both tasks first publish
 * themselves so the listener can cancel them through a flag checked between steps. sendVote and
 * sendStats each send one GET on a new thread and ignore the response.
 */
package fr.torralio.android.crosswords.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.grid.GridFile;

import fr.torralio.android.common.MathUtils;
import fr.torralio.android.common.WeightedShuffler;
import fr.torralio.android.crosswords.Application;
import fr.torralio.android.crosswords.billing.PurchaseTokens;
import fr.torralio.android.crosswords.games2.ScoreTracker;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class GridDownloader {
    String voteUrl;
    String statsUrl;
    String[] mirrors;

    GridCache gridCache;
    ScoreTracker scoreTracker;

    /**
     * An IOException subtype, so handlers catching IOException also catch it.
     */
    public static class DownloadException extends IOException {
        public DownloadException(String msg) {
            super(msg);
        }
    }
    GridDownloader(String[] mirrors, String voteUrl, String statsUrl, GridCache cache, ScoreTracker scoreTracker) {
        this.voteUrl = voteUrl;
        this.statsUrl = statsUrl;
        this.gridCache = cache;
        this.scoreTracker = scoreTracker;
        this.mirrors = mirrors;
        // The return value is ignored, so any reordering must happen on this array itself;
        // downloadWordList tries the mirrors in the array's order.
        WeightedShuffler.shuffle(this.mirrors);
    }

    /**
     * Handed to listeners through onWordListTask and onGridTask so the UI can stop a running
     * download.
     */
    public interface Cancellable {
        void cancel();
    }

    /**
     * onWordListTask comes first, once the cache is loaded; onWordListLoaded can come twice, first
     * with the cached table and true, then with a newer table and false; onGridError reports a
     * failed task.
     */
    public interface WordListListener {
        void onWordListLoaded(PriceTable table, boolean cached);
        void onWordListTask(Cancellable cancel);
        void onGridError(Throwable ex);
    }
    /**
     * onGridTask comes first, then onGridLoaded or onGridError; failed=true means an update failed
     * and the grid already in the cache is passed instead. When the new file's header can't be
     * read, neither is called.
     */
    public interface GridListener {
        void onGridLoaded(GridFile loaded, boolean failed);
        void onGridError(Throwable ex);
        void onGridTask(Cancellable cancel);
    }

    /**
     * Progress carries two events: no values means the task has started, two values mean a
     * PriceTable plus its cached flag. The result is the error, or null on success.
     */
    private class GridListTask extends AsyncTask<Void, Object, Throwable> implements Cancellable {
        private boolean forceUpdate = false;
        private Context context;
        private WordListListener listener;
        private volatile boolean cancelled = false;

        public GridListTask(Context ctx, WordListListener listener, boolean forceUpdate) {
            this.context = ctx;
            this.listener = listener;
            this.forceUpdate = forceUpdate;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            PriceTable pt = null;
            try {
                // Loading runs on this background thread, so folder scans and migration stay off
                // the UI thread.
                if(gridCache.needsLoading()) {
                    gridCache.load();
                }

                // An empty progress call makes onProgressUpdate hand this task to the listener for
                // cancellation.
                publishProgress();

                File cacheFile = gridCache.getWordListFile();
                long ctm = System.currentTimeMillis();
                if (cacheFile.canRead()) {
                    try {
                        Log.d("ACME_CW", "Displaying cache");
                        // A catalogue that fails to parse or whose signature doesn't verify is
                        // deleted, which forces the download below.
                        pt = parseWordList(cacheFile);
                        publishProgress(pt, true);
                    } catch (Exception e) {
                        Log.d("ACME_CW", "Cache corrupted");
                        pt = null;
                        cacheFile.delete();
                    }
                }
                // The cached list expires after six hours
                boolean expired = false;
                // 3600 * 1000 * 6 = 21,600,000 ms; an existing but unreadable file also counts as
                // expired.
                if(cacheFile.exists() && (forceUpdate || ctm - cacheFile.lastModified() > (3600 * 1000 * 6) || !cacheFile.canRead())) {
                    expired = true;
                    Log.d("ACME_CW", "Cache expired!");
                }
                // Example: a readable file seven hours old leaves pt set but expired true, so the
                // cached table is already shown while a new copy downloads.
                if(pt == null || expired || !cacheFile.canRead()) {
                    // The temporary file sits in the same folder, so renameTo stays within one
                    // filesystem.
                    File update = File.createTempFile("tmpcwlst", "", cacheFile.getParentFile());
                    boolean connError = false;
                    try {
                        // 100,000 ms applies to both connecting and reading on each mirror.
                        Throwable ex = downloadWordList(update, 100000);

                        if (ex != null) {
                            update.delete();
                            // With no readable cache the download error is returned; otherwise the
                            // old file is kept and connError stops the table from being published
                            // again.
                            if (!cacheFile.canRead()) {
                                return ex;
                            } else {
                                Log.d("ACME_CW", "Connection error (" + ex + "), use cache anyway!");
                                connError = true;
                            }
                        } else {
                            // Deleted first because renameTo may not replace an existing target on
                            // every platform.
                            cacheFile.delete();
                            update.renameTo(cacheFile);
                            Log.d("ACME_CW", "Cache updated!");
                        }
                    } finally {
                        // Removes the temporary file on every path; after a successful rename it
                        // no longer exists, so this does nothing.
                        update.delete();
                    }

                    if (!cacheFile.canRead()) {
                        return new Exception("Can't read " + cacheFile.getAbsolutePath());
                    } else {
                        // The file is parsed again even when it was not replaced, and the result
                        // is published only if PriceTable.equals says it differs from what was
                        // shown. A bad signature here throws into the outer catch and becomes the
                        // task's error.
                        PriceTable pt2 = parseWordList(cacheFile);
                        if(!connError) {
                            if (pt2 != null) {
                                if (!pt2.equals(pt)) {
                                    Log.d("ACME_CW", "Displaying update\t");
                                    pt = pt2;
                                    publishProgress(pt, connError);
                                }
                            }
                        }
                    }
                }

                // Runs only once the catalogue step has succeeded; a failure there is returned as
                // the task's error.
                scoreTracker.initialize(context, gridCache);
                return null;

            } catch (Throwable e) {
                Log.w("ACME_CW", "GFLDL::doInBackground()", e);
                return e;
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (listener != null) {
                if(values.length == 2) {
                    listener.onWordListLoaded((PriceTable) values[0], (Boolean)values[1]);
                } else {
                    listener.onWordListTask(this);
                }
            }
        }

        /**
         * Reads the whole file, checks the signature that CatalogParser gathered while parsing,
         * then fills empty lists; an invalid signature becomes an IOException, so callers treat it
         * like a corrupt file.
         */
        protected PriceTable parseWordList(File cacheFile) throws IOException, XmlPullParserException {
            CatalogParser cp = new CatalogParser();
            PriceTable t = cp.parse(new FileReader(cacheFile));
            if(!cp.isSignatureValid()) {
                throw new IOException("Invalid signature!");
            }
            t.fillEmptyLists();
            return t;
        }

        /**
         * Tries mirrors in order: an IOException moves on to the next one, any other Throwable
         * stops at once. Returns null on success, a Cancelled error when cancel() was seen between
         * mirrors, otherwise the last IOException, or a generic error when the mirror array is
         * empty. The file written is the caller's temporary file.
         */
        protected Throwable downloadWordList(File cacheFile, int timeout) {
            int i = 0;
            Throwable err = null;
            while(i < mirrors.length && !cancelled) {
                Log.d("ACME_CW", "Trying mirror " + i + ": " + mirrors[i]);
                try {
                    downloadToFile(mirrors[i], cacheFile, timeout);
                    return null;
                } catch(IOException e) {
                    err = e;
                    Log.w("ACME_CW", "Mirror error", e);
                    i++;
                } catch(Throwable e) {
                    Log.w("ACME_CW", "lstDL::doInBackground()", e);
                    return e;
                }
            }
            if (cancelled) {
                return new Exception("Cancelled!");
            }
            if(err == null) {
                err = new Exception("Unkown error");
            }
            return err;
        }
        @Override
        protected void onPostExecute(Throwable err) {
            // Runs on the main thread; success sends nothing here because results already went out
            // through progress.
            if(err != null && listener != null) {
                listener.onGridError(err);
            }
        }
    }

    /**
     * The result is the registered GridFile, null, or a Throwable describing the failure, and
     * onPostExecute picks the callback from its type.
     */
    private class GridFileTask extends AsyncTask<Void, Void, Object> implements Cancellable {
        private final GridListener listener;
        /**
         * Cleared in doInBackground when no old file exists, so onPostExecute reports a plain
         * error instead of falling back to an old grid.
         */
        private volatile boolean updating;
        private volatile boolean cancelled = false;
        private final Product request;

        public GridFileTask(Product product, boolean updating, GridListener listener) {
            this.updating = updating;
            this.listener = listener;
            this.request = product;
        }

        @Override
        protected Object doInBackground(Void... params) {
            publishProgress();

            File tempFile = null;
            try {
                // When the price is known, the download URL's placeholders are filled from the
                // product number.
                String url = request.isPriceUnknown() ? request.getUrl() : PurchaseTokens.fillPlaceholders(request.getUrl(), request.getProductNumber());

                // Created in the cache folder so the final rename stays on one filesystem; the
                // finally block deletes it if it still exists.
                tempFile = File.createTempFile("tmp", "gf", gridCache.getCacheDir());
                // 80,000 ms applies to both connecting and reading.
                downloadToFile(url, tempFile, 80000);

                File f = new File(gridCache.getGridPathFor(request));
                // Cancellation is checked once the download has finished and before the installed
                // grid is touched.
                if (cancelled) {
                    return new Exception("Cancelled!");
                }

                GridFile newGrid;
                // Merging needs both an update request and an existing file; otherwise this is a
                // fresh install and updating is cleared.
                if (updating && f.exists()) {
                    // Carry the progress of the old grid over to the downloaded one
                    newGrid = gridCache.createGrid(tempFile.getAbsolutePath(), request.getProductNumber());
                    // Reads the old grid's header through getGrid; when that fails the update is
                    // abandoned and onPostExecute falls back to the same getGrid call.
                    GridFile old = gridCache.getGrid(request.getProductNumber());
                    if (old != null) {
                        // Locks the old GridFile, the monitor reloadGrid also uses for header
                        // reads, while copying from it.
                        synchronized (old) {
                            newGrid.mergeMatching(old);
                            newGrid.copyMatchingCells(old);
                        }
                    } else {
                        return new Exception("Update failed!");
                    }
                } else {
                    updating = false;
                }

                // The old file is deleted before the rename because renameTo may fail while the
                // target exists.
                if (f.exists() && !f.delete()) {
                    return new Exception("Cannot delete " + f.getAbsolutePath());
                }
                if (!tempFile.renameTo(f)) {
                    return new Exception("Cannot write to " + f.getAbsolutePath());
                }
                // Re-reads the header of the renamed file and stores the grid in the cache; null
                // here means the header couldn't be read and leads to no callback.
                return gridCache.loadGridFile(f.getAbsolutePath(), request.getProductNumber());

            } catch (Throwable e) {
                Log.w("ACME_CW", "gfDL", e);
                return e;
            } finally {
                // Clean-up after failures; after a successful rename the temporary path no longer
                // exists.
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if ( listener != null) {
                listener.onGridTask(this);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        protected void onPostExecute(Object result) {
            if(listener != null && result != null) {
                if (result instanceof GridFile) {
                    listener.onGridLoaded((GridFile) result, false);
                } else {
                    // On a failed update the listener gets the grid currently cached, with
                    // failed=true, rather than an error.
                    if (updating) {
                        Log.d("ACME_CW", "Update failed, using old gridfile (error: " + (result.toString()) + ")");
                        listener.onGridLoaded(gridCache.getGrid(request.getProductNumber()), true);
                    } else {
                        listener.onGridError((Throwable) result);
                    }
                }
            }
        }
    }

    public void downloadGridList(Context ctx, WordListListener listener, boolean forceUpdate) {
        // Each call starts a new AsyncTask; AsyncTask requires execute() to be called from the
        // main thread.
        new GridListTask(ctx, listener, forceUpdate).execute();
    }

    public void downloadGridFile(final Product product, boolean updating, GridListener listener) {
        new GridFileTask(product, updating, listener).execute();
    }

    /**
     * Builds the query from the vote fields, the app's version code, a parameter c that is a
     * random number from the given range multiplied by 17, and the playing time, then sends one
     * GET on a new thread and reads only the status code. Errors are logged and nothing is
     * reported back.
     */
    public void sendVote(final long gridId, final float evaluation, final float level, final boolean completed, final int playingTime) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(voteUrl + "&g=" + gridId + "&l=" + level + "&e=" + evaluation + "&s=" + (completed ? '1' : '0') + "&v=" + Application.packageInfo.versionCode+"&c="+(MathUtils.nextRandomInRange(1000,10000000)*17)+"&t="+playingTime);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setUseCaches(false);
                        conn.connect();
                        conn.getResponseCode();
                    } catch (Exception e)
                    {
                        Log.w("ACME_CW", "vote error", e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("ACME_CW", "vote", e);
        }
    }
    /**
     * part goes between statsUrl and the ?v= version query, e.g. statsUrl + "start" + "?v=" +
     * code; every error is swallowed.
     */
    public void sendStats(final String part) {
        try {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        URL url = new URL(statsUrl + part + "?v=" + Application.packageInfo.versionCode);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setUseCaches(false);
                        conn.connect();
                        conn.getResponseCode();
                    } catch (Exception e)
                    {
                    }
                }
            }).start();
        } catch (Exception e) { }
    }

    public GridCache getGridCache() {
        return gridCache;
    }

    /**
     * Any status of 300 or above, redirects included, becomes an IOException; otherwise the body
     * is copied in 16 KB chunks until read returns no data, and a URL ending in .gz is
     * decompressed on the fly. A timeout below 0 keeps the connection defaults. RandomAccessFile
     * writes from offset 0 without truncating, so localFile must be new or empty; both callers
     * pass a fresh temporary file.
     */
    public static void downloadToFile(String url, File localFile, int timeout) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection)urlObj.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        if(timeout > -1) {
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
        }

        int code = urlConnection.getResponseCode();

        if (code >= 300) {
            throw new IOException("HTTP error: " + urlConnection.getResponseMessage());
        }
        int n = urlConnection.getContentLength();
        InputStream in = null;
        if(url.endsWith(".gz")) {
            in = new GZIPInputStream(urlConnection.getInputStream());
        } else {
            in = urlConnection.getInputStream();
        }
        try {
            RandomAccessFile out = new RandomAccessFile(localFile, "rw");
            try {
                byte[] buffer = new byte[16384];
                int len = 0;
                int total = 0;
                boolean done = false;
                do {
                    len = in.read(buffer);
                    if (len <= 0) {
                        break;
                    }
                    out.write(buffer, 0, len);
                    total += len;
                    if (total >= n && n > 0 && !done) {
                        done = true;
                    }
                } while (true);
                urlConnection.disconnect();
                out.close();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
