/*
 * Binds the title and summary TextViews of a SearchResultTaskAdapter.ViewHolder from its row view.
 * unbind sets both fields and the holder reference to null, so a second unbind throws.
 */
package com.daltano.wdm.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SearchResultTaskAdapter$ViewHolder_ViewBinding implements Unbinder {
    private SearchResultTaskAdapter.ViewHolder target;

    public SearchResultTaskAdapter$ViewHolder_ViewBinding(SearchResultTaskAdapter.ViewHolder target, View source) {
        this.target = target;
        // A required lookup throws if the row has no view with that id or if the view has another
        // type.
        target.mTitle = Utils.findRequiredViewAsType(source, android.R.id.title, "field 'mTitle'", TextView.class);
        target.mSummary = Utils.findRequiredViewAsType(source, android.R.id.summary, "field 'mSummary'", TextView.class);
    }

    public void unbind()
    {
        SearchResultTaskAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mTitle = null;
        target.mSummary = null;
    }
}
