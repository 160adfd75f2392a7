/*
 * Static helpers that build and show the app's dialogs, toasts and activity titles, and open store
 * or web pages. The About dialog is built as one HTML string in a StringBuffer and shown through
 * Html.fromHtml. appendPuzzleInfo and appendDefinitionInfo both pass their fields to appendEntry,
 * so every line of that dialog has the same format. handleMenuItem is the entry point for the menu
 * actions: it opens either the Settings screen or the About dialog. Failures while loading,
 * showing or styling are mostly logged and swallowed, so callers get a boolean, a toast or nothing
 * instead of an exception.
 */
package fr.torralio.android.crosswords;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.torralio.android.common.StringUtils;
import fr.torralio.android.crosswords.cache.PriceList;
import fr.torralio.android.crosswords.cache.PriceTable;
import fr.torralio.android.crosswords.cache.Product;
import fr.torralio.android.crosswords.report.ErrorReporter;
import app.grid.Board;
import app.grid.GridFile;

public final class AppDialogs
{

    /**
     * Builds the About text in one of two modes. With a grid file, it describes that one puzzle
     * set. The set name is prefixed by the name of the price list holding its grid id, when a
     * table is given. Without a grid file, it lists every non-consumable product of the table,
     * grouped by list. Both arguments may be null, which leaves only the header and credits. The
     * two buttons open the website and social network URLs held in string resources.
     */
    public static Dialog createAboutDialog(final Context context, PriceTable table, GridFile index)
    {
        final StringBuffer buff = new StringBuffer();

        // The header holds the app name, the version name from the shared package info and the
        // about text. Line breaks are written as <br> because the whole buffer is parsed as HTML.
        buff.append(context.getResources().getString(R.string.app_name)).append(" v").append(Application.packageInfo.versionName)
            .append("<br>")
            .append(context.getResources().getString(R.string.about_txt))
            .append("<br><br>")
        ;

        if (index != null)
        {
            String pfx = "";

            if (table != null)
            {
                pfx = table.findListWithProduct(index.getGridId()).getName() + " - ";
            }

            appendPuzzleInfo(context, index, buff, pfx);
        }
        else if (table != null)
        {
            buff.append("<br>");
            // A list heading is written only when the first kept product of that list is found, so
            // a list holding only consumables leaves no heading.
            for (int i=0 ; i<table.getListCount() ; ++i)
            {
                PriceList list = table.getList(i);
                boolean hasListEntry = false;
                for (int j=0 ; j<list.getProductCount() ; ++j)
                {
                    Product prod = list.getProduct(j);
                    if (!prod.isConsumable()) // ignore consumable products
                    {
                        if (!hasListEntry) {
                            hasListEntry = true;
                            buff.append("<u>")
                                .append(list.getName())
                                .append("\u00A0: </u><br>");
                        }

                        appendDefinitionInfo(context, prod, buff, " \u2022 ");
                    }
                }

                // The blank line is added only after a list that produced at least one entry.
                if (hasListEntry)
                    { buff.append("<br>"); }
            }
        }

        buff.append("<br>");
        buff.append(context.getString(R.string.about_design)).append("<br>");
        buff.append(context.getString(R.string.about_font));

        return new AlertDialog.Builder(context).setMessage(Html.fromHtml(buff.toString())).setTitle(R.string.app_name)
            .setIcon(R.drawable.icon)
            .setPositiveButton(context.getString(R.string.visit_website), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.website)));
                        context.startActivity(intent);
                    }
                }
            )
            .setNeutralButton(context.getString(R.string.social_net), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.social_net_url)));
                        context.startActivity(intent);
                    }
                }
            )
            .create();
    }

    public static void openStoreOrWeb(Context context, String packageName)
    {
        Intent viewIntent;

        try
        {
            viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildStoreUrl(packageName, false)));
            context.startActivity(viewIntent);
        }
        catch (Exception anfE)
        {
            /*
             * Not on google play => open website
             */
            String url = buildStoreUrl(packageName, true);
            if (url == null)
            {
                // No page available for the application
            }
            else
            {
                viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(viewIntent);
            }
        }
    }

    /**
     * Appends one HTML line with the prefixed name in bold, then "v" and the version in small
     * text. When itemCount is positive, the localized grid count is added inside the small text.
     * When a title is present, a non-breaking space, a colon and the title follow. Example: name
     * "Set", seq 3, itemCount 0, title "Ann", prefix " • " gives <b> • Set</b> <small>v3</small>,
     * then the colon and Ann, then <br>.
     */
    private static void appendEntry(Context context, final String gridSetName, int seq, int itemCount, String title, final StringBuffer buff, String prefix)
    {
        buff.append("<b>").append(prefix).append(gridSetName).append("</b>")
            .append(" <small>v").append(seq);
        if (itemCount > 0)
            { buff.append(" - ").append(context.getString(R.string.grid_count, itemCount)); }

        buff.append("</small>");
        if (!StringUtils.isEmpty(title))
            { buff.append("\u00A0: ").append(title); }

        buff.append("<br>");
    }

    /**
     * Append puzzle/grid information to the info buffer
     *
     * @param buff the buffer to fill
     * @param index the puzzle description metafile
     */
    @SuppressWarnings("deprecation")
    private static void appendPuzzleInfo(Context context, GridFile index, final StringBuffer buff, String prefix)
    {
        // The sequence fills the version slot and the author is used as the entry title.
        appendEntry(context, index.getGridSetName(), index.getSequence(), index.getEntryCount(), index.getAuthor(), buff, prefix);
    }

    private static void appendDefinitionInfo(Context context, Product prod, final StringBuffer buff, String prefix)
    {
        // The product's version, grid count and author fill the same slots as a grid file's
        // fields.
        appendEntry(context, prod.getName(), prod.getVersion(), prod.getGridCount(), prod.getAuthor(), buff, prefix);
    }

    /**
     * Returns true only for the two ids it handles, so the caller can pass any other id on to its
     * default handling.
     */
    public static boolean handleMenuItem(Context context, int item, PriceTable table, GridFile index)
    {
        switch (item)
        {
            case R.id.show_prefs:
                {
                    Intent prefsIntent = new Intent(context, Settings.class);
                    context.startActivity(prefsIntent);
                } return true;
            case R.id.about:
                {
                    Dialog dialog = createAboutDialog(context, table, index);
                    dialog.show();
                } return true;
            default:
                return false;
        }
    }

    /**
     * Yes runs onSure, and No has no listener, so it only closes the dialog. A title of 0 means
     * the dialog gets no title.
     */
    public static Dialog createConfirmDialog(Context ctx, int title, DialogInterface.OnClickListener onSure)
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx).setMessage(R.string.are_you_sure);
        if (title != 0)
            { dlgBuilder.setTitle(title); }

        dlgBuilder.setPositiveButton(R.string.yes, onSure)
                  .setNegativeButton(R.string.no, null);

        return dlgBuilder.create();
    }

    /**
     * When a throwable is given, its message is appended and the result is logged. If the combined
     * text is empty or the literal "null", no toast is shown. Example: msg "" with a null
     * exception message becomes " null", which trims to "null", so only the log remains. Without a
     * throwable, msg is shown unchanged.
     */
    public static void showMessage(Context ctx, String msg, Throwable t)
    {
        if (t != null)
        {
            msg = (msg+" "+t.getMessage()).trim();
            Log.w("CW_APP", msg, t);

            if ((msg.length() == 0) || "null".equals(msg))
                { return; }
        }

        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Lets the user describe an error in the given puzzle. contextText is shown as the dialog
     * message and is sent with selectedText when the user presses OK.
     */
    public static Dialog createReportErrorDialog(final Context ctx, final Board puzzle,
                                                 final String contextText, final String selectedText)
    {
        final EditText input = new EditText(ctx);

        input.setGravity(Gravity.LEFT|Gravity.TOP);
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setLines(3);
        input.setHorizontallyScrolling(false);
        input.setHint(R.string.report_error_hint);

        // Caps the user's note at 200 characters.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx).setMessage(contextText)
            .setTitle(R.string.report_error)
            .setView(input)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Sends a report of type "ur" with the grid id, set name, grid name, both
                        // texts and the user's note, then thanks the user with a short toast.
                        ErrorReporter rr = new ErrorReporter("ur");

                        rr.addField("gfid", puzzle.getGridFile().getGridId());
                        rr.addField("gfn",  puzzle.getGridFile().getGridSetName());
                        rr.addField("gn",   puzzle.getDescription().getName());
                        rr.addField("ctxt", contextText);
                        rr.addField("stxt", selectedText);
                        rr.addField("utxt", input.getText());
                        rr.send(ctx);

                        Toast.makeText(ctx, R.string.thanks, Toast.LENGTH_SHORT).show();
                    }
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
        ;

        return dlgBuilder.create();
    }

    /**
     * Loads the grid file's content and returns true on success. A failure is logged, then passed
     * to showMessage with an empty text, so the toast holds only the exception message, and false
     * is returned.
     */
    public static boolean loadIndex(final Context ctx, GridFile item)
    {
        try
        {
            item.ensureLoaded();
            return true;
        }
        catch (Exception e)
        {
            Log.w("CW_APP", "Cannot load index", e);
            showMessage(ctx, "", e);
            return false;
        }
    }

    /**
     * Only concatenates strings; packageName is not checked or encoded.
     */
    public static String buildStoreUrl(String packageName, boolean forWeb)
    {
        if (forWeb)
            { return "http://play.google.com/store/apps/details?id="+packageName; }
        else
            { return "market://details?id="+packageName; }
    }

    /**
     * Shows the dialog under the "dialog" tag, closing and removing any previous one
     */
    public static void showFragmentDialog(FragmentActivity activity, DialogFragment dialog)
    {
        // The old dialog is dismissed first so it leaves the screen. It is then removed in the
        // same transaction that shows the new one, so only one fragment holds the tag. show(ft,
        // tag) commits that transaction. Any exception is only logged and the new dialog stays
        // unshown.
        try
        {
           FragmentManager fm = activity.getSupportFragmentManager();
           Fragment prec = fm.findFragmentByTag("dialog");
           FragmentTransaction ft = fm.beginTransaction();
           if (prec != null)
           {
               if (prec instanceof DialogFragment)
                   { ((DialogFragment)prec).dismiss(); }

               ft.remove(prec);
           }
           dialog.show(ft, "dialog");
       }
       catch (Exception e)
       {
           Log.w("CW_APP", "", e);
       }
    }

    /**
     * Change activity title
     * @param titleRes id of the string whose value define the new title
     */
    public static void setActivityTitleRes(Activity acx, int titleRes)
    {
        String title = acx.getString(titleRes);
        setActivityTitleText(acx, title);
    }

    /**
     * Tries to set the title wrapped in the app's book font span. If building the span fails, the
     * plain string is used, so a title is still set.
     */
    public static void setActivityTitleText(Activity acx, String title)
    {
        try {
            acx.setTitle(FontUtils.createFontSpan(acx, title));
        } catch (Exception e) {
            acx.setTitle(title);
        }
    }

    @SuppressLint("NewApi")
    public static void applyStatusBarStyle(Activity activity)
    {
        try
        {
            // Contrôle de version nécessaire ici
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // From Lollipop on, drawing system bar backgrounds must be enabled and translucent
                // status cleared for setStatusBarColor to take effect. Throwable is caught, so
                // even an Error raised here is only logged.
                Window w = activity.getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(activity.getResources().getColor(R.color.status_bar));
            }
        }
        catch (Throwable thwTh)
        {
            Log.d("CW_APP", "ssc", thwTh);
        }
    }

    /**
     *
     * @param ctx
     * @param packageName
     * @return true if package is installed on phone
     */
    public static boolean isPackageInstalled(Context ctx, String packageName)
    {
        if (ctx != null)
        {
            PackageInfo info = null;
            try
            {
                // getPackageInfo throws when the package is not installed, which maps to false. A
                // null context also gives false.
                info = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return (info != null);
            }
            catch (Exception e)
            {
                return false;
            }
        }

        return false;
    }

}
