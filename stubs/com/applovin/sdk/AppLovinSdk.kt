// Stand-in for AppLovin (com.applovin.sdk.AppLovinSdk): initializing connects to no ad network.
package com.applovin.sdk

import android.content.Context

object AppLovinSdk {
    fun initializeSdk(context: Context) {
    }
}
