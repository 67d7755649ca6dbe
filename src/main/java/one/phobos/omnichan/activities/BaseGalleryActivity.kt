/*
 * Shows a thread's downloadable photos in a four-column selectable grid and hands the selected
 * ones to ImageDownloadService. onCreate loads photo infos from the database, replaces them with
 * any "photoInfo" intent extra, turns the downloadable ones into DownloadImage items that start
 * selected, and reads site, board, thread id and thread name from the intent. The download menu
 * item checks write permission first. Once permission is held, either directly or through
 * onRequestPermissionsResult, a confirmation dialog starts the service and closes the activity.
 * ImageSelectEvent posts on the default EventBus update the action bar subtitle, but only between
 * onStart and onStop.
 */
package one.phobos.omnichan.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import one.phobos.omnichan.ImageDownloadService
import one.phobos.omnichan.R
import one.phobos.omnichan.adapters.GalleryDownloadAdapter
import one.phobos.omnichan.databases.getDatabase
import one.phobos.omnichan.events.ImageSelectEvent
import one.phobos.omnichan.models.DownloadImage
import one.phobos.omnichan.models.PhotoInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startService
import org.jetbrains.anko.dip

abstract class BaseGalleryActivity : ThemedActivity(), AnkoLogger {
    private var photoInfos = listOf<PhotoInfo>()
    private var downloadImages = listOf<DownloadImage>()
    /**
     * Ties the write-permission request in onOptionsItemSelected to its answer in
     * onRequestPermissionsResult.
     */
    private val writeRequestCode = 111
    /**
     * These stay empty until onCreate reads the intent extras, and launchDownloadService passes
     * them on unchanged.
     */
    private var site = ""
    private var board = ""
    private var threadName = ""
    private var threadId = ""
    private var recyclerView: RecyclerView? = null

    /**
     * Called in onCreate after setContentView, so subclasses can find views in the inflated
     * layout; initViews runs right after.
     */
    abstract fun createRecyclerView(): RecyclerView
    abstract fun initViews()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.gallery_menu, menu)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            writeRequestCode -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // This is the same confirmation as the downloadAll branch, shown here once the
                    // permission has just been granted; the count covers only selected items.
                    alert {
                        message = "${downloadImages.count { it.selected }} ${getString(R.string.n_files_fill_download_to)}"

                        positiveButton(android.R.string.ok) {
                            launchDownloadService()
                            finish()
                        }
                        negativeButton(android.R.string.cancel) {}
                    }.show()

                } else {
                    alert(getString(R.string.need_write_permission)) {
                        negativeButton("Close") {}
                    }.show()
                }
            }
        }
    }

    private fun launchDownloadService() {
        // Only items with the selected flag set are sent, and they are copied into an ArrayList so
        // they can be stored as an intent extra.
        val imageUrls = downloadImages.filter { it.selected }.map { it.photo }
        startService<ImageDownloadService>(
            "imageUrls" to ArrayList(imageUrls),
            "site" to site, "board" to board, "threadID" to threadId, "threadName" to threadName
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.downloadAll -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // The result of this request arrives in onRequestPermissionsResult with
                        // writeRequestCode.
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), writeRequestCode)
                        // Only invoked on Marshmallow and above.
                    }


                } else {
                    alert {
                        message = "${downloadImages.count { it.selected }} ${getString(R.string.n_files_fill_download_to)}"

                        positiveButton(android.R.string.ok) {
                            launchDownloadService()
                            finish()
                        }
                        negativeButton(android.R.string.cancel) {

                        }
                    }.show()
                }


                return true
            }
            R.id.selectAll -> {
                // The cast relies on onCreate having installed a GalleryDownloadAdapter.
                val adapter = (recyclerView?.adapter as GalleryDownloadAdapter)
                adapter.toggleSelectAll()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This database read runs before super.onCreate and is replaced when the intent carries a
        // "photoInfo" list.
        photoInfos = getDatabase(this).getPhotos()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_gallery)

        window.decorView.setBackgroundColor(Color.BLACK)

        recyclerView = createRecyclerView()
        initViews()
        if (intent.hasExtra("photoInfo")) {
            photoInfos = intent.getParcelableArrayListExtra("photoInfo")
        }
        site = intent.getStringExtra("site")
        board = intent.getStringExtra("board")

        threadId = intent.getStringExtra("threadID")
        threadName = intent.getStringExtra("threadName")

        // Every item starts selected, which is why the initial subtitle shows the full count over
        // itself.
        downloadImages =
            photoInfos.filter { it.downloadable }.map { DownloadImage(it.thumbnailUrl, it.photoUrl, true) }

        // Width of one of the four grid columns, in dp
        val screenWidth = resources.displayMetrics.widthPixels.toFloat()
        val density = resources.displayMetrics.density
        // For example, 1080 px wide at density 3.0 gives 360 dp, divided by 4 that is 90 dp, and
        // dip turns it back into 270 px for the adapter.
        val columnWidth = ((screenWidth / density) / 4).toInt()

        recyclerView?.layoutManager = GridLayoutManager(this, 4)
        recyclerView?.adapter = GalleryDownloadAdapter(downloadImages, dip(columnWidth))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.select_images)
        supportActionBar?.subtitle = "${downloadImages.count()}/${downloadImages.count()}"
    }

    @Subscribe
    fun onImageSelectEvent(event: ImageSelectEvent) {
        // Shows the count as selected over total, for example "3/10".
        supportActionBar?.subtitle = "${event.selectedCount}/${event.totalCount}"
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onStop means the subtitle is updated only
        // while the activity is visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
}
