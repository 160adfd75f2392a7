/*
 * Builds a view intent for a web search by appending the URL-encoded query to a URL held in string
 * resources. isAvailable builds that intent for an empty query and reports whether any installed
 * activity resolves it.
 */
package fr.torralio.android.crosswords.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fr.torralio.android.crosswords.R;

/**
 * Looks the query up on the web, in whatever browser takes the intent.
 */
public class OnlineSearch extends SearchProvider {

    public OnlineSearch(Context context) {
        super(context);
    }

    @Override
    public Intent buildIntent(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.online_search_url) + Uri.encode(query)));
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.online_search);
    }

    @Override
    public boolean isAvailable() {
        // An empty query still yields a full URL, so this checks only that some browser can open
        // it.
        return buildIntent("").resolveActivity(context.getPackageManager()) != null;
    }
}
