/*
 * Shows the catalogue of crossword packs and shop items as an expandable list and acts on the
 * user's choices: open, download, update, uninstall or buy. GridDownloader loads the catalogue and
 * fetches pack files. BillingManager handles purchases and reports back through listener
 * callbacks. Most actions are posted as numbered messages to a weakly bound Handler, so they run
 * one at a time and are dropped once the fragment has no activity. Shared state (selected grid id,
 * pending download, progress dialog, billing flags) ties the callbacks together. onCreateView must
 * run before any callback, because it assigns the list, the error view and the billing manager.
 */
package fr.torralio.android.crosswords;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.torralio.android.common.ArrayUtils;
import fr.torralio.android.common.DualPaneActivity;
import fr.torralio.android.common.HtmlUtils;
import fr.torralio.android.common.MathUtils;
import fr.torralio.android.common.ProgressBarBitmap;
import fr.torralio.android.common.StringUtils;

import fr.torralio.android.crosswords.ads.AdManager;
import fr.torralio.android.crosswords.billing.BillingManager;
import fr.torralio.android.crosswords.cache.GridCache;
import fr.torralio.android.crosswords.cache.GridCacheProvider;
import fr.torralio.android.crosswords.cache.GridDownloader;
import fr.torralio.android.crosswords.cache.GridDownloaderProvider;
import fr.torralio.android.crosswords.cache.PriceList;
import fr.torralio.android.crosswords.cache.PriceTable;
import fr.torralio.android.crosswords.cache.Product;
import fr.torralio.android.crosswords.cache.ProductStore;
import fr.torralio.android.crosswords.gridtype.GridTypes;
import app.grid.GridFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * List fragment that receives catalogue, download and billing callbacks; it keeps the detail pane
 * or detail activity in step with the selected grid.
 */
public class CrosswordListFragment extends Fragment implements GridDownloader.WordListListener, GridDownloader.GridListener, BillingManager.BillingListener {

    private ExpandableListView listView;
    private TextView errorView;
    private GridDownloader gridManager;

    private GroupStateListener groupStates;
    /**
     * Handle for the grid download in progress. onGridTask sets it, and cancel, error or load
     * clears it; onGridLoaded opens the grid only while it is non-null.
     */
    private GridDownloader.Cancellable pendingDownload = null;
    private ProgressDialog progressDialog = null;
    /**
     * Id of the grid shown in the detail area; 0 means none. It is saved and restored across
     * instance state.
     */
    private int gridId = 0;
    /**
     * Packed list position of the last child clicked for opening; -1 until one is clicked.
     * onResume uses it to redraw that row.
     */
    private long pendingPosition = -1;
    private BillingManager billing = null;
    /**
     * billingChecked turns true in onBillingReady; purchasesLoaded holds the success flag passed
     * to it. Both must be true before purchases are restored.
     */
    private boolean billingChecked, purchasesLoaded;
    /**
     * Set from the launching intent's "cwrefresh" extra; the first refresh message reads it once
     * to force a reload, then clears it.
     */
    private boolean refreshOnStart = false;
    /**
     * Keeps the startup interstitial to one request per fragment instance.
     */
    private boolean startupAdShown = false;
    private Handler handler = new WeakHandler(this);

    /**
     * False only when billing was checked but purchases could not be loaded; in that state
     * onWordListLoaded keeps only products with an unknown price.
     */
    private boolean isReadyToShow() {
        return !this.billingChecked || this.purchasesLoaded;
    }


    /**
     * Holds the fragment through a WeakReference, so delayed messages do not keep a destroyed
     * fragment alive; messages are ignored once the fragment or its activity is gone.
     */
    private static class WeakHandler extends Handler {
        WeakReference<CrosswordListFragment> fragmentRef;

        public WeakHandler(CrosswordListFragment f) {
            super();
            this.fragmentRef = new WeakReference<CrosswordListFragment>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CrosswordListFragment f = this.fragmentRef.get();
                Activity a = f == null ? null : f.getActivity();
                if (a == null) {
                    return;
                }
                // Message codes: 0 refresh, 1 download product in obj, 2 delete grid arg1, 4
                // connect billing, 5 progress indicator on if arg1 is non-zero, 6 restore
                // purchases, 7 customization dialog.
                switch (msg.what) {
                    case 0:
                        // The forced-refresh flag is consumed by the first refresh only;
                        // removeMessages drops other queued refreshes, since this one covers them.
                        f.startRefresh(f.refreshOnStart);
                        f.refreshOnStart = false;
                        removeMessages(msg.what);
                        break;
                    case 1:
                        f.hideError();
                        // arg1 is 1 when an installed older version is being replaced, as set by
                        // openOrDownload.
                        f.gridManager.downloadGridFile((Product) msg.obj, msg.arg1 != 0, f);
                        break;
                    case 2:
                        f.hideError();
                        // arg1 carries the product number from the uninstall dialog; if it matches
                        // the selected gridId, the detail area is cleared.
                        f.gridManager.getGridCache().deleteGrid(msg.arg1);
                        f.getGridAdapter().notifyDataSetChanged();
                        if (msg.arg1 == f.gridId) {
                            f.resetSelection();
                        }
                        break;
                    case 4:
                        if (f.billing != null) {
                            f.billing.connect();
                        }
                        break;
                    case 5:
                        a.setProgressBarIndeterminateVisibility(msg.arg1 != 0);
                        break;
                    case 6:
                        f.tryStartBilling();
                        removeMessages(msg.what);
                        break;
                    case 7:
                        // The dialog appears while the "gfCustomrAsk" preference is missing or
                        // true.
                        if (PreferenceManager.getDefaultSharedPreferences(a).getBoolean("gfCustomrAsk", true)) {
                            f.showCustomizationDialog();
                        }
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                // Any failure while handling a message is logged and swallowed, so the handler
                // keeps running.
                Log.w("NGHS_CW", "", e);
            }

        }
    }

    /**
     * Exposes a PriceTable to the list: each PriceList is a group and each Product a child; ids
     * are simply the positions.
     */
    public static final class GridListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private PriceTable groups;

        public GridListAdapter(Context ctx) {
            super();
            this.context = ctx;
            // Placeholder table so the list can query counts before the first catalogue arrives
            // through setGroups.
            this.groups = new PriceTable(0);
        }

        /**
         * Swaps the whole table and tells the list to rebuild; the caller may have filtered the
         * table beforehand.
         */
        public void setGroups(PriceTable g) {
            this.groups = g;
            notifyDataSetChanged();
        }

        public Object getChild(int groupPosition, int childPosition) {
            return this.groups.getProduct(groupPosition, childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            // Fonts are applied only to freshly inflated rows; recycled rows already carry them.
            if (v == null) {
                v = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gridfile_list_row, parent, false);
                FontUtils.applyFontRecursive(this.context, v);
            }
            bindChild(groupPosition, childPosition, v);
            return v;
        }

        public int getChildrenCount(int groupPosition) {
            return this.groups.getProductCount(groupPosition);
        }

        public Object getGroup(int groupPosition) {
            return this.groups.getList(groupPosition);
        }

        public int getGroupCount() {
            return this.groups.getListCount();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gridfile_list_group, parent, false);
                FontUtils.applyFontRecursive(this.context, v);
            }
            PriceList g = this.groups.getList(groupPosition);
            if (g != null) {
                ((TextView) v.findViewById(R.id.txt)).setText(g.getName());
            }
            return v;
        }

        /**
         * Fills a product row. It sets the icon from the product kind, clears every field left
         * from a recycled row, then shows either shop text or download or progress state. For
         * example, a cached grid with progress 30 of 120 entries gives percent 25 and a white bar;
         * 120 of 120 gives a green bar.
         */
        public void bindChild(int groupPosition, int childPosition, View v) {
            Product gf = this.groups.getProduct(groupPosition, childPosition);
            if (gf != null) {
                ProgressBarBitmap progressBar = AppResources.getProgressStyle(this.context);
                ImageView gfIcon = v.findViewById(R.id.icon);
                TextView lbltitle = v.findViewById(R.id.name);
                TextView lblinfo = v.findViewById(R.id.details1);
                TextView lblinfo2 = v.findViewById(R.id.details2);
                ImageView gfprogress = v.findViewById(R.id.progress);

                int percent = 0;
                lbltitle.setText(gf.getName());
                int iconResId = -1;
                // Consumable products are the in-app items (donation, no-ads), not crossword
                // packs; packs get their icon from their grid type category.
                boolean isIAPGridFile = gf.isConsumable();
                if (!isIAPGridFile) {
                    iconResId = GridTypes.getByCode(gf.getKind()).getCategory();
                } else {
                    switch (gf.getKind()) {
                        // donation item
                        case (byte) 0x81:
                            // A donation priced above 1 uses icon 3, any cheaper one icon 7;
                            // consumable kinds other than these two keep -1 and the icon is
                            // hidden.
                            iconResId = gf.getPrice() > 1 ? 3 : 7;
                            break;
                        // no-ads item
                        case (byte) 0x80:
                            iconResId = 4;
                            break;
                    }
                }
                if (iconResId == -1) {
                    gfIcon.setImageBitmap(null);
                    gfIcon.setVisibility(View.GONE);
                } else {
                    gfIcon.setVisibility(View.VISIBLE);
                    gfIcon.setImageBitmap(AppResources.loadIcon(this.context, iconResId));
                }
                // Copies the first detail label's colours and blanks the progress image and texts,
                // because a recycled view may still show another product's state.
                lblinfo2.setTextColor(lblinfo.getTextColors());
                gfprogress.setImageBitmap(null);
                gfprogress.setVisibility(View.GONE);
                lblinfo.setText("");
                lblinfo2.setText("");
                if (isIAPGridFile) {
                    lblinfo.setText(HtmlUtils.fromBracketMarkupNoContext(gf.getNote()));
                    lblinfo2.setText(HtmlUtils.fromBracketMarkupNoContext(gf.getFormattedPrice()));
                } else {
                    lblinfo.setText(this.context.getString(R.string.grid_count, gf.getGridCount()));
                    GridCache cache = GridCacheProvider.getGridCache(context);
                    ProductStore wlc = cache.getWordListCache();
                    GridFile cachedFile = cache.getGrid(gf.getProductNumber());
                    if (cachedFile != null) {
                        // Share of entries solved, scaled to 0..100 by integer division.
                        percent = MathUtils.safeDivide(cachedFile.getProgress() * 100, cachedFile.getEntryCount());
                    }
                    // Free packs (unknown price) and purchased packs show availability; all others
                    // show their formatted price.
                    if (gf.isPriceUnknown() || wlc.isGamePurchased(gf.getProductNumber())) {
                        if (cachedFile == null) {
                            // Not yet cached: shows "free" for unknown-price packs, otherwise the
                            // not-downloaded label.
                            lblinfo2.setText(gf.isPriceUnknown() ? R.string.free : R.string.not_dl);
                        } else if (gf.getVersion() > cachedFile.getSequence()) {
                            lblinfo2.setText(R.string.update_dl);
                        } else {
                            progressBar.setFillColor(cachedFile.getProgress() == cachedFile.getEntryCount() ? 0xFF008B00 : Color.WHITE);
                            gfprogress.setImageBitmap(progressBar.renderProgress(percent));
                            gfprogress.setVisibility(View.VISIBLE);
                        }
                    } else {
                        lblinfo2.setText(HtmlUtils.fromBracketMarkupNoContext(gf.getFormattedPrice()));
                    }
                }
            }
        }

        public final PriceTable getGroups() {
            return groups;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }
    }

    /**
     * Remembers which groups are expanded, keyed by group name in the default preferences; a group
     * with no saved state counts as expanded.
     */
    public static class GroupStateListener implements ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
        private CrosswordListFragment fragment;

        public GroupStateListener(CrosswordListFragment fragment) {
            super();
            // Needs the fragment's list view to exist already; onCreateView assigns it before
            // building this listener.
            ExpandableListView listView = fragment.getListView();
            this.fragment = fragment;
            listView.setOnGroupCollapseListener(this);
            listView.setOnGroupExpandListener(this);
        }

        private void setGroupExpanded(int groupPosition, boolean expanded) {
            try {
                PriceList g = (PriceList) fragment.getGridAdapter().getGroup(groupPosition);
                // Written synchronously with commit; failures, such as a stale group position, are
                // only logged.
                PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit().putBoolean(groupKey(g), expanded).commit();
            } catch (Exception e) {
                Log.d("NGHS_CW", "sgs)", e);
            }
        }

        public void onGroupCollapse(int groupPosition) {
            setGroupExpanded(groupPosition, false);
        }

        public void onGroupExpand(int groupPosition) {
            setGroupExpanded(groupPosition, true);
        }

        private String groupKey(PriceList g) {
            return "catState:" + g.getName();
        }

        /**
         * Reapplies the saved states after the adapter gets new groups, walking every group
         * position in order.
         */
        public void restoreStates() {
            GridListAdapter ad = fragment.getGridAdapter();
            ExpandableListView listview = fragment.getListView();
            Context ctx = fragment.getActivity();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            int count = ad.getGroupCount();
            for (int i = 0; i < count; i++) {
                PriceList g = (PriceList) ad.getGroup(i);
                if (prefs.getBoolean(groupKey(g), true)) {
                    listview.expandGroup(i);
                } else {
                    listview.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Selecting id 0 removes the right pane in dual-pane mode; in single-pane mode it only clears
     * the error and the stored id.
     */
    private void resetSelection() {
        showGrid(0);
    }

    private GridListAdapter getGridAdapter() {
        return (GridListAdapter) this.listView.getExpandableListAdapter();
    }

    /**
     * Shows the busy indicator, clears the selection and asks the downloader for the catalogue. A
     * forced refresh also schedules a purchase restore 1.5 s later through message 6.
     */
    public void startRefresh(boolean force) {
        setProgressVisible(true);
        hideError();
        resetSelection();
        this.gridManager.downloadGridList(getActivity(), this, force);
        if (force) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(6), 1500);
        }
    }


    /**
     * Stops any running download and closes its dialog before the fragment goes away.
     */
    public void onDestroy() {
        cancelDownload();
        super.onDestroy();
    }

    /**
     * Redraws the last opened row so progress made on the detail screen shows on return. The row
     * index is relative to the first visible item; if the row is off screen, the failure is only
     * logged.
     */
    public void onResume() {
        super.onResume();
        tryStartBilling();
        try {
            if (this.pendingPosition != -1) {
                ((GridListAdapter) this.listView.getExpandableListAdapter()).bindChild(ExpandableListView.getPackedPositionGroup(this.pendingPosition), ExpandableListView.getPackedPositionChild(this.pendingPosition), this.listView.getChildAt(this.listView.getFlatListPosition(this.pendingPosition) - this.listView.getFirstVisiblePosition()));
            }
        } catch (Exception e) {
            Log.d("NGHS_CW", "", e);
        }
    }

    /**
     * Restores purchases only after onBillingReady has run with a successful load.
     */
    private void tryStartBilling() {
        if (this.billingChecked && this.purchasesLoaded && this.billing != null) {
            this.billing.restorePurchases();
        }
    }

    /**
     * Cancels the pending download if any and always drops the dialog reference; errors from a
     * dismissed or detached dialog are ignored.
     */
    private void cancelDownload() {
        try {
            if (this.pendingDownload != null) {
                this.pendingDownload.cancel();
                this.pendingDownload = null;
            }
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = null;
        } catch (Exception e) {
        }
    }

    /**
     * Goes through handler message 5, so callers on other threads do not touch the activity
     * directly.
     */
    void setProgressVisible(boolean newState) {
        this.handler.obtainMessage(5, newState ? 1 : 0, 0).sendToTarget();
    }

    private void hideError() {
        this.errorView.setVisibility(View.GONE);
    }

    /**
     * Called when the catalogue request starts: warms up ads unless no-ads is owned. It asks once
     * for the startup interstitial, which is only allowed to show when ads apply and the
     * customization prompt has already been answered.
     */
    public void onWordListTask(GridDownloader.Cancellable state) {
        try {
            FragmentActivity ctx = getActivity();
            if (ctx == null) {
                return;
            }
            boolean mustShowAd = !GridCacheProvider.getWordListCache(ctx).isNoAds();
            if (mustShowAd) {
                AdManager.warmUp(ctx);
            }
            if (!this.startupAdShown) {
                Log.d("NGHS_CW", "SHOW STARTUP AD");
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
                AdManager.showStartupInterstitial(ctx, mustShowAd && !sp.getBoolean("gfCustomrAsk", true));
                this.startupAdShown = true;
            }
        } catch (Exception e) {
            Log.d("NGHS_CW", "ous", e);
        }
    }

    /**
     * Filters the received table in place before showing it. When ready, it drops the no-ads item
     * if no-ads is already owned; otherwise it keeps only unknown-price products. A group goes
     * when it is left empty or its locale is hidden by the user's filters.
     */
    public void onWordListLoaded(PriceTable ret, boolean cache) {
        try {
            FragmentActivity ctx = getActivity();
            if (ctx == null) {
                return;
            }
            setProgressVisible(false);
            hideError();
            boolean readyToShow = isReadyToShow();
            String[] locales = CustomizationDialogFragment.getHiddenFilters(ctx);
            ProductStore wlc = GridCacheProvider.getWordListCache(ctx);
            Iterator<PriceList> gIt = ret.iterator();
            while (gIt.hasNext()) {
                PriceList gp = gIt.next();
                Iterator<Product> it = gp.iterator();
                while (it.hasNext()) {
                    Product gf = it.next();
                    if (readyToShow) {
                        // Kind -128 is the byte 0x80 that bindChild treats as the no-ads item.
                        if (gf.getKind() == -128 && wlc.isNoAds()) {
                            it.remove();
                        }
                    } else if (!gf.isPriceUnknown()) {
                        it.remove();
                    }
                }
                if (gp.getProductCount() == 0 || ArrayUtils.contains(locales, gp.getLocale())) {
                    gIt.remove();
                }
            }
            getGridAdapter().setGroups(ret);
            this.groupStates.restoreStates();
            // A non-null table name is treated as a server message and shown in the error banner.
            if (ret.getName() != null) {
                setError(HtmlUtils.fromBracketMarkup(ret.getName(), ctx));
            }
            // The first catalogue load triggers the billing connection; onBillingReady then sets
            // billingChecked.
            if (!this.billingChecked) {
                Message.obtain(this.handler, 4).sendToTarget();
            }
        } catch (Exception e) {
            Log.d("NGHS_CW", "ilc2", e);
        }
    }

    /**
     * Replaces any earlier dialog with a cancellable indeterminate one; cancelling it cancels the
     * download through cancelDownload.
     */
    public void onGridTask(GridDownloader.Cancellable state) {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            this.pendingDownload = state;
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setMessage(getString(R.string.dl_gridfile));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Log.d("NGHS_CW", "odl:cancel");
                    CrosswordListFragment.this.cancelDownload();
                }
            });
            this.progressDialog.show();
        } catch (Exception e) {
            Log.d("NGHS_CW", "ods)", e);
        }
    }

    /**
     * Download errors show their own message in the banner. Other errors raise a toast, and also
     * the banner when the exception chain has a message. Either way the pending download and
     * dialog are cleared.
     */
    public void onGridError(Throwable error) {
        try {
            if (getActivity() == null) {
                return;
            }
            String msg;
            setProgressVisible(false);
            this.pendingDownload = null;
            if (error instanceof GridDownloader.DownloadException) {
                setError(HtmlUtils.fromBracketMarkupNoContext(error.getMessage()));
            } else {
                String details = StringUtils.getMessageChain(error);
                if (StringUtils.isEmpty(details)) {
                    msg = getString(R.string.unexpected_err);
                } else {
                    msg = getString(R.string.error_inp) + details;
                    setError(HtmlUtils.fromHtmlNoContext(getString(R.string.error_details).replace("%err%", details)));
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = null;
        } catch (Exception e) {
            Log.d("NGHS_CW", "ose", e);
        }
    }

    public final PriceTable getGroups() {
        return ((GridListAdapter) this.listView.getExpandableListAdapter()).getGroups();
    }

    /**
     * Returns null when the host is not a DualPaneActivity, which selects single-pane behaviour in
     * showGrid.
     */
    public DualPaneActivity getHostActivity() {
        FragmentActivity ctx = getActivity();
        return ctx instanceof DualPaneActivity ? (DualPaneActivity) ctx : null;
    }

    private void setError(CharSequence text) {
        this.errorView.setText(text);
        this.errorView.setVisibility(View.VISIBLE);
    }

    final ExpandableListView getListView() {
        return this.listView;
    }

    private void handleGridClick(Product gf) {
        openOrDownload(gf, this.gridManager.getGridCache().getGrid(gf.getProductNumber()));
    }

    /**
     * Downloads when the product is not cached or the catalogue version exceeds the cached
     * sequence. For example, version 3 against sequence 2 posts message 1 with arg1 1, and an
     * uncached product posts arg1 0; otherwise the cached grid is opened.
     */
    private void openOrDownload(Product pd, GridFile gf) {
        boolean mustDl = gf != null && pd.getVersion() > gf.getSequence();
        if (gf == null || mustDl) {
            Log.d("NGHS_CW", pd.getName() + "/" +
                    pd.getProductNumber() + " not installed (" + mustDl + "), " +
                    "download it.");
            Message dmsg = Message.obtain(this.handler, 1);
            dmsg.obj = pd;
            dmsg.arg1 = mustDl ? 1 : 0;
            dmsg.sendToTarget();
            return;
        }
        showGrid(gf.getGridId());
    }

    /**
     * Refreshes rows so download state updates; the grid is opened only when a user-started
     * download was pending, so cache loads do not open screens.
     */
    public void onGridLoaded(GridFile gf, boolean cache) {
        try {
            hideError();
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = null;
            getGridAdapter().notifyDataSetChanged();
            if (gf != null && this.pendingDownload != null) {
                showGrid(gf.getGridId());
            }
            this.pendingDownload = null;
        } catch (Exception e) {
            Log.d("NGHS_CW", "odf)", e);
        }
    }

    /**
     * The title is the name of the group holding the product, or the app name when none matches or
     * the id is 0. Dual pane replaces the right fragment only if it shows another grid. Single
     * pane starts the details activity, and only for a non-zero id.
     */
    private void showGrid(int gridId) {
        hideError();
        String groupTitle = null;
        PriceList grp;
        if (gridId == 0) {
            grp = null;
        } else {
            grp = getGroups().findListWithProduct(gridId);
        }
        if (grp == null) {
            groupTitle = getString(R.string.app_name);
        } else {
            groupTitle = grp.getName();
        }
        this.gridId = gridId;
        DualPaneActivity host = getHostActivity();
        if (host != null && host.isDualPane()) {
            GridListFragment details = (GridListFragment) host.getRightFragment();
            if (gridId == 0) {
                host.removeRightFragment();
            } else if (details == null || details.getGridId() != gridId) {
                host.setRightFragment(GridListFragment.newInstance(gridId, groupTitle));
            }
        } else if (gridId != 0) {
            Intent details2 = new Intent();
            details2.setClass(getActivity(), GridSelectionActivity.DetailsActivity.class);
            details2.putExtras(GridSelectionActivity.createGridFileArgs(gridId));
            details2.putExtra("title", groupTitle);
            startActivity(details2);

        }
    }

    /**
     * Shows the thanks toast when the callback reports done as false.
     */
    public void onDonationChanged(boolean done, int kind) {
        if (!done) {
            Toast.makeText(getActivity(), R.string.thanks, Toast.LENGTH_LONG).show();
        }
    }

    public void onNoAdsChanged(boolean done) {
        notifyPurchase(done);
    }

    public void onGameUnlocked(boolean done, int productNumber) {
        notifyPurchase(done);
    }

    /**
     * Always queues a catalogue refresh so prices and purchase states redraw; the purchased toast
     * appears only when refresh is false.
     */
    private void notifyPurchase(boolean refresh) {
        Message.obtain(this.handler, 0).sendToTarget();
        if (!refresh) {
            Toast.makeText(getActivity(), R.string.item_purchased, Toast.LENGTH_LONG).show();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.gridManager = GridDownloaderProvider.getGridDownloader(getActivity());
    }

    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("currentGridFileID", this.gridId);
    }

    /**
     * Restores the selected grid and, in dual-pane mode, reopens it with single-choice
     * highlighting.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            this.gridId = savedInstanceState.getInt("currentGridFileID", 0);
        }
        DualPaneActivity host = getHostActivity();
        if (host != null && host.isDualPane()) {
            this.listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
            showGrid(this.gridId);
        }
    }

    /**
     * Storing Long.MAX_VALUE means the rate prompt's time check never passes again; the store page
     * is then opened and a stat sent.
     */
    static void markAsRated(Context ctx) {
        try {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("gfRateMeAsk", Long.MAX_VALUE).commit();
            AppDialogs.openStoreOrWeb(ctx, ctx.getApplicationContext().getPackageName());
            GridDownloaderProvider.getGridDownloader(ctx).sendStats("app_rated");
        } catch (Exception e) {
            Log.d("NGHS_CW", "rm", e);
        }
    }

    static void postponeRateAsk(Context ctx) {
        try {
            long now = System.currentTimeMillis() / 1000;
            // 60*60*24*50 = 4,320,000 seconds, so the prompt returns after 50 days.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("gfRateMeAsk", now + 60 * 60 * 24 * 50).commit();
            GridDownloaderProvider.getGridDownloader(ctx).sendStats("app_not_rated");
        } catch (Exception e) {
            Log.d("NGHS_CW", "rm", e);
        }
    }

    /**
     * Order matters here. The error view is bound before hideError, the list before
     * GroupStateListener, and the adapter before any refresh. Billing starts unchecked, and the
     * first refresh and the customization prompt are queued 70 ms and 1000 ms later.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gridfile_list, container, false);
        FontUtils.applyFontRecursive(getActivity(), v);
        this.errorView = v.findViewById(R.id.err);
        this.errorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CrosswordListFragment.this.hideError();
            }
        });
        hideError();
        setProgressVisible(false);
        View rateMeView = v.findViewById(R.id.ratemelayout);
        if (rateMeView != null) {
            setupRateMe(rateMeView);
        }
        this.listView = v.findViewById(android.R.id.list);
        this.groupStates = new GroupStateListener(this);
        this.listView.setCacheColorHint(Color.TRANSPARENT);
        this.listView.setAdapter(new GridListAdapter(getActivity()));
        this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView view, View v, int groupPosition, int childPosition, long id) {
                Product gridFile = (Product) CrosswordListFragment.this.getGridAdapter().getChild(groupPosition, childPosition);
                if (gridFile.isConsumable()) {
                    // Consumables: -128 (0x80) buys no-ads and -127 (0x81) a donation; without a
                    // billing manager the click does nothing.
                    switch (gridFile.getKind()) {
                        case -128:
                            if (CrosswordListFragment.this.billing != null) {
                                CrosswordListFragment.this.billing.purchaseNoAds();
                                break;
                            }
                            break;
                        case -127:
                            if (CrosswordListFragment.this.billing != null) {
                                CrosswordListFragment.this.billing.purchaseDonation(gridFile.getProductNumber());
                                break;
                            }
                            break;
                    }
                } else {
                    ProductStore wlc = GridCacheProvider.getWordListCache(CrosswordListFragment.this.getActivity());
                    // Available packs remember their row and open or download. A zero-price pack
                    // is marked purchased locally and the list refreshed. Any other pack starts a
                    // purchase.
                    if (gridFile.isPriceUnknown() || wlc.isGamePurchased(gridFile.getProductNumber())) {
                        CrosswordListFragment.this.pendingPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
                        CrosswordListFragment.this.handleGridClick(gridFile);
                    } else if (gridFile.getPrice() == 0.0f) {
                        wlc.setGamePurchased(gridFile.getProductNumber(), true);
                        Toast.makeText(CrosswordListFragment.this.getActivity(), R.string.item_purchased, Toast.LENGTH_LONG).show();
                        Message.obtain(CrosswordListFragment.this.handler, 0).sendToTarget();
                    } else if (CrosswordListFragment.this.billing != null) {
                        CrosswordListFragment.this.billing.purchaseGame(gridFile.getProductNumber());
                    }
                }
                return true;
            }
        });
        // Long-press shows pack details and, when allowed, open and uninstall buttons; group
        // headers and shop items are ignored by returning false.
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (!(item instanceof Product)) {
                    return false;
                }
                final Product gridFile = (Product) item;
                if (gridFile.isConsumable()) {
                    return false;
                }
                GridCache cache = CrosswordListFragment.this.gridManager.getGridCache();
                GridFile instGridFile = cache.getGrid(gridFile.getProductNumber());
                boolean isGridSet = instGridFile != null;
                int percent = 0;
                // Percent stays 0 when nothing is cached or the entry count is 0, avoiding
                // division by zero; for example, 45 of 60 entries gives 75.
                if (isGridSet && instGridFile.getEntryCount() > 0) {
                    percent = (instGridFile.getProgress() * 100) / instGridFile.getEntryCount();
                }
                String strInfo = String.format(CrosswordListFragment.this.getString(R.string.gridfile_info),
                        gridFile.getName(), isGridSet ? instGridFile.getAuthor() : gridFile.getAuthor(), gridFile.getGridCount(), CrosswordListFragment.this.getString(isGridSet ? R.string.yes : R.string.no).toLowerCase(), percent);
                AlertDialog.Builder builder = new AlertDialog.Builder(CrosswordListFragment.this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.details).setMessage(strInfo).setNegativeButton(android.R.string.cancel, null);
                // Open is offered only for free or purchased packs.
                if (gridFile.isPriceUnknown() || GridCacheProvider.getWordListCache(CrosswordListFragment.this.getActivity()).isGamePurchased(gridFile.getProductNumber())) {
                    builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CrosswordListFragment.this.openOrDownload(gridFile, instGridFile);
                        }
                    });
                }
                // Uninstall appears when the grid is cached or its file is still on disk; after
                // confirmation, message 2 deletes it by product number.
                if (isGridSet || new File(cache.getGridPathFor(gridFile)).exists()) {
                    builder.setNeutralButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            new AlertDialog.Builder(CrosswordListFragment.this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("").setMessage(R.string.are_you_sure).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog2, int which2) {
                                    Message.obtain(CrosswordListFragment.this.handler, 2, gridFile.getProductNumber(), 0).sendToTarget();
                                }
                            }).setNegativeButton(R.string.no, null).show();
                        }
                    });
                }
                builder.show();
                return true;
            }
        });
        this.billing = new BillingManager(getActivity(), this);
        this.billingChecked = false;
        Intent requestIntent = getActivity().getIntent();
        if (requestIntent != null) {
            this.refreshOnStart = requestIntent.getBooleanExtra("cwrefresh", false);
            Log.d("NGHS_CW", "intent refresh " + this.refreshOnStart);
        }
        this.handler.sendMessageDelayed(Message.obtain(this.handler, 0), 70);
        this.handler.sendMessageDelayed(Message.obtain(this.handler, 7), 1000);
        return v;
    }

    /**
     * Wires the rate prompt's buttons and decides whether to show it. On first use it only stores
     * the next ask time: now plus 129600 s (36 h) when the word-list cache has a pending save,
     * otherwise plus 3600 s (1 h). Later it shows once that time is reached.
     */
    private void setupRateMe(final View rateMeView) {
        rateMeView.findViewById(R.id.ratemeok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rateMeView.setVisibility(View.GONE);
                CrosswordListFragment.markAsRated(CrosswordListFragment.this.getActivity());
            }
        });
        rateMeView.findViewById(R.id.ratemecancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rateMeView.setVisibility(View.GONE);
                CrosswordListFragment.postponeRateAsk(CrosswordListFragment.this.getActivity());
            }
        });
        long now = System.currentTimeMillis() / 1000;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.contains("gfRateMeAsk")) {
            if (now >= prefs.getLong("gfRateMeAsk", now)) {
                rateMeView.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        now += GridCacheProvider.getWordListCache(getActivity()).isPendingSave() ? 129600 : 3600;
        prefs.edit().putLong("gfRateMeAsk", now).apply();
    }

    public void showCustomizationDialog() {
        FragmentActivity ctx = getActivity();
        CustomizationDialogFragment cdf = CustomizationDialogFragment.newInstance();
        cdf.setListener(this);
        AppDialogs.showFragmentDialog(ctx, cdf);
    }

    /**
     * Billing errors reuse onGridError with a plain Exception, so they surface as a toast and
     * possibly the banner.
     */
    public void onError(String message) {
        Log.d("NGHS_CW", "onBillingError " + message);
        onGridError(new Exception(message));
    }

    /**
     * Marks billing as checked whatever the outcome, flushes pending word-list cache writes, then
     * restores purchases if loading succeeded.
     */
    public void onBillingReady(boolean done) {
        this.purchasesLoaded = done;
        this.billingChecked = true;
        GridCacheProvider.getWordListCache(getActivity()).saveIfPending();
        tryStartBilling();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns false, so every activity result goes to the superclass handler.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
