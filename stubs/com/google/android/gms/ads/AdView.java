/*
 * Stand-in for the banner view of Google's ads SDK, which no registry here serves.
 * It keeps the members that the screens call; it loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Does nothing here, unlike the ads SDK, which requests an ad and shows it.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
