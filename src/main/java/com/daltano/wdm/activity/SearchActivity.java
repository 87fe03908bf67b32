/*
 * Hosts a search screen whose toolbar search field is expanded and focused as soon as the options
 * menu is built, with results shown in the recycler view set up in onCreate. The query text
 * survives recreation: it is saved from the search view and written back into it when the menu is
 * rebuilt. Back first hides the soft keyboard if the keyboard listener reported it shown. Only a
 * later back, or collapsing the search item, closes the screen.
 */
package com.daltano.wdm.activity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.util.ViewUtils;

@SuppressLint("Registered")
class SearchActivity extends ServiceStarterActivity {

    /**
     * Set true in onResume; because it is static, one flag is shared by every instance.
     */
    protected static boolean resumed;
    protected SearchView searchView;
    protected RecyclerView recyclerView;
    /**
     * Read only in onCreateOptionsMenu, so a subclass has to assign it before the menu is created
     * for the hint to appear.
     */
    protected String queryHint;
    /**
     * Kept current by the keyboard listener registered in onCreate and read by onBackPressed.
     */
    private boolean keyboardShown;
    /**
     * Text restored from the "query" key of the saved state; null when no state was restored.
     */
    private CharSequence query;

    @Override
    public void onBackPressed() {
        // While the keyboard is up, back only dismisses it. super.onBackPressed is not called on
        // either path, so finish is the only exit here.
        if (keyboardShown) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        setSupportActionBar(findViewById(R.id.toolbar));

        recyclerView = findViewById(R.id.recycler_view);
        ViewUtils.setupRecyclerView(recyclerView, null);

        App.addKeyboardListener(this, new App.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardShown) {
                SearchActivity.this.keyboardShown = keyboardShown;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(queryHint);

        // Collapsing the search item ends the activity; returning false from the collapse callback
        // keeps the item from collapsing while finish runs.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return false;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Expansion happens after the listener is set, so the expand callback, which returns true,
        // lets it go ahead.
        searchMenuItem.expandActionView();

        // focus the search field and show the keyboard once the view is ready
        searchView.post(new Runnable() {
            @Override
            public void run() {
                searchView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Passing false fills in the restored text without submitting it as a search.
        searchView.setQuery(query, false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        query = savedInstanceState.getCharSequence("query");
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the live text from the search view so onRestoreInstanceState can put it back into
        // query.
        outState.putCharSequence("query", searchView.getQuery());
        super.onSaveInstanceState(outState);
    }
}
