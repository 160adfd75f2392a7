/*
 * Base class for query providers. Subclasses supply a label and build the intent, and search
 * starts it, logging and swallowing any exception such as a missing target activity. By default a
 * provider is not available and both wildcard characters are 0.
 */
package fr.torralio.android.crosswords.search;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class SearchProvider {

    protected Context context;

    public SearchProvider(Context context) {
        this.context = context;
    }

     public abstract String getLabel();

    public void search(String query) {
        try{
            Intent intent = buildIntent(query);
            context.startActivity(intent);
        }catch(Exception e){
            Log.w("NGHS_CW", "searching "+query, e);
        }
    }

    public abstract  Intent buildIntent(String query);

    /**
     * DictionarySearch keeps this default false.
     */
    public boolean isAvailable() {
        return false;
    }

    public  char getWildcard() { return 0; }

    public char getSingleWildcard() { return  0; }

}
