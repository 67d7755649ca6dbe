// Stand-in for Anko's logging (org.jetbrains.anko): AnkoLogger and its verbose/info/error, written
// to android.util.Log under the implementing class's simple name (cut to Android's 23 characters).
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

/**
 * No Log.isLoggable check, unlike Anko.
 */
fun AnkoLogger.verbose(message: Any?, thr: Throwable? = null) {
    Log.v(loggerTag, message.toString(), thr)
}

fun AnkoLogger.info(message: Any?, thr: Throwable? = null) {
    Log.i(loggerTag, message.toString(), thr)
}

fun AnkoLogger.error(message: Any?, thr: Throwable? = null) {
    Log.e(loggerTag, message.toString(), thr)
}
