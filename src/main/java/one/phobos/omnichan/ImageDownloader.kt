/*
 * Downloads images through Glide and copies each one into a save directory chosen from user
 * preferences, updating a shared progress notification as it goes. The init block resolves the
 * directory once and creates it if it is missing, so every downloadImage call on an instance
 * writes to the same place. downloadImage picks a file name that does not clash, copies the
 * downloaded file, increments downloadedCount and posts notification 1 again. A failure is logged
 * and returned as an empty string.
 */
package one.phobos.omnichan

import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class ImageDownloader(
        private val context: Context,
        private val site: String,
        private val board: String,
        private val threadName: String,
        private val threadID: String,
        private val imageCount: Int = 1,
        private val notificationBuilder: NotificationCompat.Builder? = null,
        private val notificationManager: NotificationManager? = null
) : AnkoLogger {
    private val saveDirectory: String
    private val saveDirectoryFile: File
    private val requestManager: RequestManager

    /**
     * Counts only successful copies and serves as the progress value.
     */
    private var downloadedCount: Int = 0

    init {
        this.saveDirectory = resolveSaveDirectory()
        this.saveDirectoryFile = File(saveDirectory)
        if (!saveDirectoryFile.exists()) {
            // Create directory if it doesn't exist
            saveDirectoryFile.mkdirs()
        }

        this.requestManager = Glide.with(context)
    }

    /**
     * Appends one segment per selected option to the preferred root, always in the order site,
     * board, thread number, thread name, whatever order the set has. For example, with site and
     * thread_name selected, site "x" and thread name "a/b" give root/x/ab.
     */
    fun resolveSaveDirectory(): String {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)

        val root = Environment.getExternalStorageDirectory()

        val sb = StringBuilder()

        val parentSaveDirectory = sp.getString("save_directory", "${root.absolutePath}/Omnichan")

        info(this.site)
        info(this.board)
        info(this.threadID)
        info(this.threadName)

        if (sp.getBoolean("subfolders", false)) {
            // When the preference is unset, the default set selects only the board folder.
            val subfolderLocation = sp.getStringSet("subfolder_location", setOf("board"))

            with(sb) {
                if (subfolderLocation.contains("site")) append("/${pathSegment(site)}")
                if (subfolderLocation.contains("board")) append("/${pathSegment(board)}")
                if (subfolderLocation.contains("thread_number")) append("/${pathSegment(threadID)}")
                if (subfolderLocation.contains("thread_name")) append("/${pathSegment(threadName)}")
            }


            return "$parentSaveDirectory$sb"
        } else {
            return parentSaveDirectory
        }
    }

    /**
     * Removes slashes and NUL characters so a name cannot add directory levels, and blanks "." and
     * ".." so it cannot point at the current or parent folder. For example, "../x" becomes "..x".
     */
    private fun pathSegment(name: String): String {
        val segment = name.replace("/", "").replace("\u0000", "")
        return if (segment == "." || segment == "..") "" else segment
    }

    fun downloadImage(imageUrl: String): String {
        return try {
            // get() blocks until Glide has the file, so this must run off the main thread.
            val file = requestManager.download(imageUrl)
                    .submit()
                    .get() as File

            // The file takes its name from the last path segment of the URL.
            var to: File = File("$saveDirectory/${imageUrl.split("/").last()}")

            var i = 1

            while (to.exists()) {
                // If a file with the same name already exists, append (#i) before the file extension, e.g. file(1).ext, and try again.

                val name: String = imageUrl.split("/").last()

                // ext is the text after the last dot, so "a.b.jpg" gives "jpg".
                val ext: String = name.split(".").last()

                // A name without a dot gets the number at its end, e.g. file(1).
                val fileName = if (name.contains(".")) name.replace(".$ext", "($i).$ext") else "$name($i)"

                // Each attempt starts again from the original name with a larger i, so
                // file(1).jpg, then file(2).jpg are tried.
                to = File("$saveDirectory/$fileName")

                i++
            }

            // Copies the bytes through file channels, and use closes both channels even if the
            // copy throws.
            FileOutputStream(to).channel.use { dest ->

                FileInputStream(file).channel.use { src ->

                    dest.transferFrom(src, 0, src.size())
                }
            }

            // Progress moves only after a successful copy. The builder is shared with the service,
            // so each call replaces the text, for example with 3/10.
            downloadedCount++

            notificationBuilder?.setProgress(
                    imageCount,
                    downloadedCount,
                    false)?.setContentText("$downloadedCount/$imageCount")
            notificationManager?.notify(1, notificationBuilder?.build())

            to.path
        } catch (e: Exception) {
            // Any exception from the download or the copy ends up here, and the returned empty
            // string is filtered out by the service.
            info(e)
            e.printStackTrace()
            ""
        }
    }
}
