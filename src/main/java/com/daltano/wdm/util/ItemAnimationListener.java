package com.daltano.wdm.util;

import android.support.v7.widget.RecyclerView;

/**
 * Forwards start and end callbacks to the adapter, always with the position fixed at construction.
 */
public class ItemAnimationListener<VH extends com.b.a.a.a.g.b, T extends RecyclerView.Adapter<VH> & ItemAnimationListener.IndexListener>
        extends com.b.a.a.a.e.a.c {

    private T holder;
    private final int position;

    public ItemAnimationListener(T holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    protected void a() {
        super.a();
        holder.onStart(position);
    }

    @Override
    protected void b() {
        super.b();
        holder.onEnd(position);
    }

    @Override
    protected void c() {
        super.c();
        // Drops the adapter reference so this listener no longer keeps it reachable; a later a()
        // or b() would then throw NullPointerException.
        holder = null;
    }

    public interface IndexListener {
        void onStart(int position);

        void onEnd(int position);
    }
}
