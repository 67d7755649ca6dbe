// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds): initializing connects to no ad server.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {
    }
}
