/*
 * Search provider that hands a word query to an installed dictionary app. It tries the first
 * component name, then the second, and if neither resolves it opens the store page of the free
 * package instead. Its wildcards are '*' for many characters and '?' for one.
 */
package fr.torralio.android.crosswords.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import fr.torralio.android.crosswords.AppDialogs;
import fr.torralio.android.crosswords.R;

public class DictionarySearch extends SearchProvider {

    public DictionarySearch(Context context) {
        super(context);
    }

    /**
     * Builds an explicit MAIN/LAUNCHER intent for the component, and returns it only if the
     * PackageManager resolves at least one default activity for it, otherwise null.
     */
    private Intent findLauncherIntent(String cmpname) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setComponent(ComponentName.unflattenFromString(cmpname));
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()==0 ? null : intent;
    }

    @Override
    public Intent buildIntent(String query) {
        Intent intent = findLauncherIntent("fr.torralio.android.paid.dictionnaires/.Search");
        if( null==intent )
            intent = findLauncherIntent("fr.torralio.android.dictionnaires/.DSearch");

        // The store fallback gets no keyword extra, so only intents for the dictionary apps carry
        // the query.
        if( null==intent ){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppDialogs.buildStoreUrl("fr.torralio.android.dictionnaires", false)));
        }else{
            intent.putExtra("keyword", query);
        }

        return intent;
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.offline_dics);
    }

    @Override
    public char getWildcard() {
        return '*';
    }

    @Override
    public char getSingleWildcard() {
        return '?';
    }
}
