/*
 * Searches download queues by name. For each ACTION_SEARCH intent the activity filters a
 * name-sorted, asynchronously loaded result set and shows the matches in a list. A tapped
 * suggestion arrives as ACTION_VIEW and ends the activity with the chosen queue id as its result
 * code. The nested SearchProvider feeds the search suggestions, caching every queue's name and id
 * on the first query and rebuilding that cache when the shared resumed flag is set. Matching in
 * both paths is a case-insensitive substring test.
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
import com.daltano.wdm.adapter.ItemListAdapter;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.model.DownloadEntry;
import com.daltano.wdm.util.FormatUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultQueue extends SearchActivity {

    private RealmResults<DownloadTask> queues;
    private ItemListAdapter<DownloadEntry> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded asynchronously and kept live; the search and view handlers iterate whatever this
        // holds at the moment they run.
        queues = Realm.getDefaultInstance().where(DownloadTask.class).sort("name").findAllAsync();
        adapter = new ItemListAdapter<>(this);
        recyclerView.setAdapter(adapter);
        queryHint = getString(R.string.hint_find_queue);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction() == null)
            return;

        switch (intent.getAction()) {
            case Intent.ACTION_SEARCH:
                // Trimmed and lowercased once so the contains test below only has to lowercase the
                // queue name; for example " Mus " matches a queue named "Music".
                String query = intent.getStringExtra(SearchManager.QUERY).trim().toLowerCase();
                searchView.setQuery(query, false);
                searchView.clearFocus();

                List<DownloadEntry> list = new ArrayList<>();
                for (DownloadTask queue : queues) {
                    if (queue.getName().toLowerCase().contains(query))
                        list.add(new DownloadEntry(queue.getId(), queue.getName()));
                }
                adapter.setItems(list);
                break;
            case Intent.ACTION_VIEW:
                String data = intent.getDataString();
                // The queue id is the last path segment of the suggestion data, so ".../17" gives
                // 17; anything that does not parse becomes 0, which is skipped.
                int id = FormatUtils.parseIntOrDefault(data.substring(data.lastIndexOf('/') + 1), 0);
                if (id != 0) {
                    for (DownloadTask queue : queues) {
                        if (queue.getId() == id) {
                            // The id travels back to the caller as the result code; nothing
                            // happens if no loaded queue has that id.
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
         * When two queues share a name, the later one in name order overwrites the earlier, so
         * both suggestion rows carry the same id.
         */
        private HashMap<String, Integer> idsByName;

        @Override
        public boolean onCreate() {
            return false;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID});

            // Build the name cache on first query or when a reload is requested
            if (names == null || resumed) {
                // Cleared before the reload, so one request triggers exactly one rebuild.
                resumed = false;
                names = new ArrayList<>();
                idsByName = new HashMap<>();
                Realm realm = Realm.getDefaultInstance();

                for (DownloadTask queue : realm.where(DownloadTask.class).sort("name").findAll()) {
                    names.add(queue.getName());
                    idsByName.put(queue.getName(), queue.getId());
                }
                // Only the names and ids are kept, so the Realm instance can be closed before any
                // rows are built.
                realm.close();
            }

            if (names != null) {
                String query = uri.getLastPathSegment().toLowerCase();
                int limit = Integer.parseInt(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));

                // Stops once limit rows exist. With names Alpha, Beta, Gamma, query "a" and limit
                // 2, Alpha and Beta become rows 0 and 1 and Gamma is never tested; the _id column
                // is the index into names.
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
