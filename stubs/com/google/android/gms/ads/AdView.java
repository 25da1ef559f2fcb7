// Stand-in for the AdMob banner view (com.google.android.gms.ads.AdView), which no registry here
// serves: takes ad requests and shows no ad (an empty view).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Accepted and dropped: no ad is ever loaded. */
    public void loadAd(AdRequest request) {
    }
}
