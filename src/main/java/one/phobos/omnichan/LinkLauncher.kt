package one.phobos.omnichan

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens a link in the app that views it; when no app does, offers the apps that view web links.
 */
object LinkLauncher {
    fun open(context: Context, uri: Uri) {
        // ACTION_VIEW lets the system pick the app that handles this URI.
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Outside an Activity a new task is needed to start one.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app took the intent, so the link goes to LinkHelper as a string.
            LinkHelper.openInExternalApp(uri.toString(), context)
        }
    }
}
