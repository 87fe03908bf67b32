/*
 * A search screen for picking a label. Labels load in a background Realm transaction, and the
 * adapter is attached only once they are available. A search intent lists the labels containing
 * the query, ignoring case. A view intent from a suggestion returns the chosen label with result
 * code 1 and finishes. The nested provider builds the suggestion rows those view intents come
 * from.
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
import android.provider.BaseColumns;
import android.widget.Toast;

import com.daltano.wdm.R;
import com.daltano.wdm.adapter.ItemListAdapter;
import com.daltano.wdm.fragment.FragmentLabel;
import com.daltano.wdm.model.NamedEntry;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SearchResultLabel extends SearchActivity {

  /**
   * Written inside the background transaction and read on the main thread only after onSuccess has
   * run.
   */
  private Set<String> labels;
  private ItemListAdapter<NamedEntry> labelAdapter;
  /** A search or pick that arrived before the labels were loaded; it runs once they are. */
  private Intent pendingIntent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    queryHint = getString(R.string.hint_find_label);
    final Realm realm = Realm.getDefaultInstance();
    // Load all labels in the background, then attach the adapter
    realm.executeTransactionAsync(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        labels =
            FragmentLabel.loadLabels(realm);
      }
    }, new Realm.Transaction.OnSuccess() {
      @Override
      public void onSuccess() {
        realm.close();
        // If isVisible() is false the adapter is never created, so later intents keep waiting in
        // pendingIntent.
        if (!isVisible())
          return;
        if (labels.isEmpty())
          Toast.makeText(getBaseContext(), R.string.no_label_to_find, Toast.LENGTH_SHORT).show();
        labelAdapter = new ItemListAdapter<>(SearchResultLabel.this);
        labelAdapter.returnLabel = true;
        recyclerView.setAdapter(labelAdapter);
        if (pendingIntent != null) onNewIntent(pendingIntent);
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String action = intent.getAction();
    // Needs labels and labelAdapter from the load started in onCreate; until then the intent waits.
    if (labelAdapter == null) {
      pendingIntent = intent;
      return;
    }
    switch (action) {
      case Intent.ACTION_SEARCH:
        // Both sides are lowercased, so the query " Work " becomes "work" and matches "Homework".
        String query = intent.getStringExtra(SearchManager.QUERY).trim().toLowerCase();
        searchView.setQuery(query, false);
        searchView.clearFocus();
        List<NamedEntry> result = new ArrayList<>();
        for (String label : labels) {
          if (label.toLowerCase().contains(query.toLowerCase()))
            result.add(new NamedEntry(label, 0, 0, 0));
        }
        labelAdapter.setItems(result);
        break;
      case Intent.ACTION_VIEW:
        // Suggestions carry the label as intent data, so the text after the last '/' is the label,
        // encoded as a URI segment. A result is returned only if that label still exists.
        String uri = intent.getDataString();
        int index = uri.lastIndexOf('/');
        // Uri.decode turns an encoded segment back into the label, e.g. "My%20Label" becomes "My
        // Label". If the string has no '/', index is -1 and the whole string is used.
        String selectedLabel = Uri.decode(uri.substring(index + 1));
        for (String label : labels) {
          if (label.equals(selectedLabel)) {
            // Result code 1 with extra "label"; when no label matches, nothing is returned and the
            // screen stays open.
            setResult(1, new Intent().putExtra("label", label));
            finish();
            break;
          }
        }
        break;
    }
  }

  /**
   * Provides label suggestions for the search query.
   */
  public static class SearchProvider extends ContentProvider {

    /**
     * Cached for the provider's lifetime and reloaded when it is null or when
     * SearchActivity.resumed is set, which this method then clears.
     */
    List<String> labels;

    @Override
    public boolean onCreate() {
      return false;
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
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // The intent-data column holds the label itself, which Android appends to the suggestion
      // intent's data and onNewIntent reads back after the last '/'.
      MatrixCursor cursor =
          new MatrixCursor(
              new String[]{
                  BaseColumns._ID,
                  SearchManager.SUGGEST_COLUMN_TEXT_1,
                  SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
              }
          );
      if (labels == null || SearchActivity.resumed) {
        SearchActivity.resumed = false;
        labels = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        labels.addAll(FragmentLabel.loadLabels(realm));
        realm.close();
      }
      if (labels != null) {
        // The last path segment is the typed text. Rows stop at the caller's limit parameter, so
        // with a limit of 50 at most 50 matching labels are returned.
        String query = uri.getLastPathSegment().toLowerCase();
        int total = Integer.parseInt(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));
        for (int i = 0; i < labels.size() && cursor.getCount() < total; i++) {
          String label = labels.get(i);
          if (label.toLowerCase().contains(query)) {
            // The _ID column is the label's index in the cached list.
            cursor.addRow(new Object[]{i, label, label});
          }
        }
      }
      return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
