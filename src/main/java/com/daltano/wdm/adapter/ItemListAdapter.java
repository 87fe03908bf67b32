/*
 * Lists DownloadEntry items by name in single-line rows, and a tap ends the host activity with a
 * result that identifies the tapped entry. setItems replaces the list and redraws all rows.
 * returnLabel chooses whether the result carries the entry's name or its downloadId.
 */
package com.daltano.wdm.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltano.wdm.R;
import com.daltano.wdm.model.DownloadEntry;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter<M extends DownloadEntry> extends RecyclerView.Adapter<ItemListAdapter.TextViewHolder> {

    /**
     * Read at click time, so a change also applies to rows that are already bound.
     */
    public boolean returnLabel;

    private List<M> items = new ArrayList<>();
    private Activity activity;

    public ItemListAdapter(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        // The selector background gives each row a pressed state, and the clickable flag lets the
        // row react to touches.
        v.setBackgroundResource(R.drawable.list_selector);
        v.setClickable(true);
        return new TextViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position)
    {
        final M entry = items.get(position);
        holder.titleView.setText(entry.name);
        // A new listener is set on each bind so that it captures the entry now shown in this
        // reused row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // With returnLabel set, the result code is 1 and the entry name goes in the
                // "label" extra. Otherwise the downloadId itself is the result code.
                if(returnLabel) activity.setResult(1, new Intent().putExtra("label", entry.name));
                else activity.setResult(entry.downloadId);
                activity.finish();
            }
        });
    }

    public void setItems(List<M> items)
    {
        // The given list becomes the adapter's list as it is, and notifyDataSetChanged redraws
        // every row from it.
        this.items = items;
        notifyDataSetChanged();
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        public TextViewHolder(View itemView)
        {
            super(itemView);
            titleView = itemView.findViewById(android.R.id.text1);
        }
    }

}
