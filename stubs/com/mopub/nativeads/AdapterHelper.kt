// Stand-in for MoPub (com.mopub.nativeads.AdapterHelper): the view for an ad slot; without an ad, an empty view that is GONE.
package com.mopub.nativeads

import android.content.Context
import android.view.View
import android.view.ViewGroup

class AdapterHelper(private val context: Context, start: Int, interval: Int) {

    // No NativeAd exists with this stand-in (none is ever served), so every slot gets the empty view.
    fun getAdView(convertView: View?, parent: ViewGroup?, nativeAd: NativeAd?): View {
        // convertView, parent and nativeAd are ignored.
        val view = View(context)
        view.visibility = View.GONE
        return view
    }
}
