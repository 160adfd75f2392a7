/*
 * Builds the provider array on the first call and returns that same array afterwards, so the
 * providers keep the Context of the first caller.
 */
package fr.torralio.android.crosswords.search;

import android.content.Context;

public class SearchProviders {

    public static SearchProvider[] getProviders(Context context) {
        if(null==providers){
            providers = new SearchProvider[]{
                    new DictionarySearch(context),
                    new OnlineSearch(context)
            };
        }
        return providers;
    }

    private static SearchProvider[] providers;
}
