/*
 * Downloads images on the IntentService worker thread, one intent at a time, and shows their
 * progress in a low-importance notification. onCreate creates the notification manager, the
 * channel on Android O and later, and the builder once for the service's lifetime. onHandleIntent
 * gives that builder and manager to a new ImageDownloader and downloads each URL in the intent's
 * imageUrls list in turn. It then drops the failed downloads, cancels notification 1 and hands the
 * saved paths to the media scanner.
 */
package one.phobos.omnichan

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.support.v4.app.NotificationCompat

import org.jetbrains.anko.AnkoLogger

class ImageDownloadService : IntentService("ImageDownloadService"), AnkoLogger {

    private var queuedImageCount: Int = 0

    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    override fun onCreate() {
        super.onCreate()
        // Android versions before Lollipop get a different small icon resource from newer ones.
        val smallIcon = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_notification_icon else R.drawable.ic_omnichan_1

        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O, and there the builder must be bound to the channel
        // ID; creating a channel that already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel
            val channel = NotificationChannel(
                    "image_download_channel_low_importance",
                    "Image download status",
                    NotificationManager.IMPORTANCE_LOW)

            channel.description = "Shows download status when you're downloading multiple images"

            notificationManager?.createNotificationChannel(channel)

            // Create image download notification
            notificationBuilder = NotificationCompat.Builder(this, "image_download_channel_low_importance")
        } else {
            notificationBuilder = NotificationCompat.Builder(this)
        }

        // setOnlyAlertOnce stops the repeated progress updates that ImageDownloader posts from
        // alerting again.
        notificationBuilder
                ?.setContentTitle(getString(R.string.downloading_images))
                ?.setContentText(getString(R.string.downloading))
                ?.setSmallIcon(smallIcon)
                ?.setColor(resources.getColor(com.mikepenz.aboutlibraries.R.color.colorPrimary))
                ?.setOnlyAlertOnce(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        queuedImageCount += intent?.getStringArrayListExtra("imageUrls")?.size ?: 0

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onHandleIntent(intent: Intent?) {
        val urls: ArrayList<String>? = intent?.getStringArrayListExtra("imageUrls")
        // A missing extra becomes an empty string, and ImageDownloader turns that into an empty
        // folder segment.
        val site = intent?.getStringExtra("site") ?: ""
        val board = intent?.getStringExtra("board") ?: ""
        val threadID = intent?.getStringExtra("threadID") ?: ""
        val threadName = intent?.getStringExtra("threadName") ?: ""

        val context = applicationContext

        // A new downloader is made for each intent, so its progress count starts at zero and its
        // total is this intent's URL count.
        val downloader = ImageDownloader(
                context,
                site,
                board,
                threadName,
                threadID,
                urls?.size ?: 0,
                notificationBuilder, notificationManager)

        // downloadImage returns an empty string on failure, so the filter keeps only the paths of
        // files that were saved.
        val paths: List<String>? = urls?.map { downloader.downloadImage(it) }?.filter { it != "" }

        // Removes the progress notification, which ImageDownloader posts under ID 1.
        notificationManager?.cancel(1)

        // Registers the new files with the media store so that gallery apps can list them.
        MediaScannerConnection.scanFile(context, paths?.toTypedArray(), null, null)

    }
}
