/*
 * Gets the shared AppDatabase for any Context through its application context.
 */
package one.phobos.omnichan.databases

import android.content.Context

fun Context.getDatabase(): AppDatabase {
    return AppDatabase.getInstance(applicationContext)
}
