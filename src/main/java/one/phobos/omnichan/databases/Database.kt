package one.phobos.omnichan.databases

import android.content.Context

/**
 * The app's single AppDatabase, reached from any Context.
 */
val Context.database: AppDatabase
    get() = AppDatabase.getInstance(this)

/**
 * Java callers reach the same AppDatabase.getInstance through databaseOf(context).
 */
@JvmName("databaseOf")
fun getDatabase(context: Context): AppDatabase = AppDatabase.getInstance(context)
