package com.daltano.wdm.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.daltano.wdm.R;

/**
 * Constructing this copies the recycler_view and tv_empty views from source into the target
 * fragment's fields.
 */
public class FragmentTask_ViewBinding implements Unbinder {
    private FragmentTask target;

    public FragmentTask_ViewBinding(FragmentTask target, View source) {
        this.target = target;

        target.recyclerView = butterknife.a.b.b(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.tvEmpty = butterknife.a.b.b(source, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
    }
}
