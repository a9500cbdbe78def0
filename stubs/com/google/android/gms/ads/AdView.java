// Stand-in for the ad network's banner: a plain View; a request to load leaves it as it is.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The real loadAd fetches and shows a banner asynchronously, and throws if the ad size or unit
     * id is unset; this one checks nothing.
     */
    public void loadAd(AdRequest request) {
    }
}
