// Stand-in for MoPub (com.mopub.common.MoPub): the activity lifecycle hooks; no ad SDK runs, so each does nothing.
package com.mopub.common

import android.app.Activity

object MoPub {
    fun onCreate(activity: Activity) {}
    fun onStart(activity: Activity) {}
    fun onRestart(activity: Activity) {}
    fun onResume(activity: Activity) {}
    fun onPause(activity: Activity) {}
    fun onStop(activity: Activity) {}
    fun onDestroy(activity: Activity) {}
    fun onBackPressed(activity: Activity) {}
}
