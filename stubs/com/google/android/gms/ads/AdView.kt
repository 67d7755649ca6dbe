// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView): a banner view that is never filled, so it shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    // No ad is served: the banner stays empty.
    fun loadAd(request: AdRequest) {
    }

    /**
     * Releases nothing here, unlike the real AdView.
     */
    fun destroy() {
    }
}
