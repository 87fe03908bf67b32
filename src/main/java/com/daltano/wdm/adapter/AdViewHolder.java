/*
 * Holds one list row that contains an AdView, and starts loading an ad with a default request as
 * soon as the holder is built.
 */
package com.daltano.wdm.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daltano.wdm.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdViewHolder extends RecyclerView.ViewHolder {

    public final AdView adView;

    AdViewHolder(View view)
    {
        super(view);
        adView = view.findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

}
