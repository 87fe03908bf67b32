/*
 * Shows SizedEntry search results with the name as the title and the size plus the source URL as
 * the summary. Tapping a row sets the entry's downloadId as the activity result and finishes the
 * activity. setResults swaps in a new list and redraws every row.
 */
package com.daltano.wdm.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltano.wdm.R;
import com.daltano.wdm.model.SizedEntry;

import java.util.ArrayList;
import java.util.List;

public class SearchResultTaskAdapter extends RecyclerView.Adapter<SearchResultTaskAdapter.ViewHolder> {

    private Activity activity;
    private List<SizedEntry> results = new ArrayList<>();

    public SearchResultTaskAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount()
    {
        return results.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.model_basic_search, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final SizedEntry entry = results.get(position);
        holder.mTitle.setText(entry.name);
        // A sizeText of "4 MB", for example, gives "4 MB — " followed by the sourceUrl, with an em
        // dash between them.
        holder.mSummary.setText(entry.sizeText.concat(" \u2014 " + entry.sourceUrl));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The downloadId itself is the result code, so the caller learns the chosen entry
                // from the result code alone.
                activity.setResult(entry.downloadId);
                activity.finish();
            }
        });
    }

    public void setResults(List<SizedEntry> results)
    {
        this.results = results;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(android.R.id.title)
        TextView mTitle;

        @BindView(android.R.id.summary)
        TextView mSummary;

        public ViewHolder(View itemView) {
            super(itemView);
            // Binding fills mTitle and mSummary from the row by id.
            ButterKnife.bind(this, itemView);
        }

    }

}
