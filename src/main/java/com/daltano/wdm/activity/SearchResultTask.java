/*
 * Searches download items by name. Each ACTION_SEARCH intent filters a name-sorted, asynchronously
 * loaded set of all items and hands SizedEntry results to the adapter. An ACTION_VIEW intent from
 * a suggestion finishes the activity with the item id as its result code. The nested
 * SearchProvider builds a cached name-to-id list for suggestions, rebuilt when the shared resumed
 * flag is set. Unlike the on-screen search, the provider leaves out items whose group_level is 4,
 * so such items can be found by a search but are never suggested.
 */
package com.daltano.wdm.activity;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.daltano.wdm.R;
import com.daltano.wdm.adapter.SearchResultTaskAdapter;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.model.SizedEntry;
import com.daltano.wdm.util.FormatUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultTask extends SearchActivity {

    private RealmResults<DownloadItem> tasks;
    private SearchResultTaskAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not filtered by group_level, so every item is searchable here even if it is absent from
        // the suggestions.
        tasks = Realm.getDefaultInstance().where(DownloadItem.class).sort("name").findAllAsync();
        adapter = new SearchResultTaskAdapter(this);
        recyclerView.setAdapter(adapter);
        queryHint = getString(R.string.hint_find_task);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction() == null)
            return;

        switch (intent.getAction()) {
            case Intent.ACTION_SEARCH:
                // Lowercased once so each item name only needs lowercasing for the contains test;
                // " Foo" matches an item named "foo.zip".
                String name = intent.getStringExtra(SearchManager.QUERY).trim().toLowerCase();
                searchView.setQuery(name, false);
                searchView.clearFocus();

                List<SizedEntry> results = new ArrayList<>();
                for (DownloadItem item : tasks) {
                    if (item.getName().toLowerCase().contains(name))
                        results.add(new SizedEntry(this, item));
                }
                // The whole result list is replaced on each search; an empty list clears the
                // previous results.
                adapter.setResults(results);
                break;
            case Intent.ACTION_VIEW:
                String data = intent.getDataString();
                // The last path segment holds the item id, so ".../42" gives 42; an unparsable
                // segment yields 0 and is ignored.
                int id = FormatUtils.parseIntOrDefault(data.substring(data.lastIndexOf('/') + 1), 0);
                if (id != 0) {
                    for (DownloadItem item : tasks) {
                        if (item.getId() == id) {
                            // Used as the result code for the calling activity; if no loaded item
                            // has the id, the activity stays open.
                            setResult(id);
                            finish();
                            break;
                        }
                    }
                }
                break;
        }
    }

    public static class SearchProvider extends ContentProvider {

        private List<String> names;
        /**
         * Keyed by name, so of two items with the same name only the one later in sort order keeps
         * its id, and both rows point to it.
         */
        private HashMap<String, Integer> idsByName;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID});

            // Build the name cache on first query or when a reload is requested
            if (names == null || resumed) {
                // Reset at once so that a single reload request rebuilds the cache only once.
                resumed = false;
                idsByName = new HashMap<>();
                names = new ArrayList<>();
                Realm realm = Realm.getDefaultInstance();

                // Items with group_level 4 are excluded here and nowhere else in this file.
                for (DownloadItem item : realm.where(DownloadItem.class).notEqualTo("group_level", 4).sort("name").findAll()) {
                    names.add(item.getName());
                    idsByName.put(item.getName(), item.getId());
                }
                // The cache copies names and ids, so the Realm can be closed before the rows are
                // built.
                realm.close();
            }

            if (names != null) {
                String query = uri.getLastPathSegment().toLowerCase();
                int limit = Integer.parseInt(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));

                // Rows are added in name order until limit is reached; names Apple, Grape, Pear
                // with query "ap" and limit 5 give rows 0 Apple and 1 Grape, with _id being the
                // position in names.
                for (int i=0; i < names.size() && cursor.getCount() < limit; i++) {
                    String name = names.get(i);
                    if (name.toLowerCase().contains(query))
                        cursor.addRow(new Object[]{i, name, idsByName.get(name)});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
