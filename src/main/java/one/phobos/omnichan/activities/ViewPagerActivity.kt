/*
 * Shows a list of PhotoInfo items as swipeable full-screen pages and adds menu actions on the page
 * being viewed. onCreate takes the list from the launching intent or, failing that, from the
 * database, then picks the start page by file name and attaches PhotoPagerAdapter, which builds
 * one fragment per item based on its type. A page-change listener keeps currPos and the action bar
 * in step, and it broadcasts the item's gallery position so the catalog or thread screen can
 * follow along. The save, share, open and reverse-search actions all read photoInfo[currPos]. The
 * save and share actions ask for write permission first and resume in onRequestPermissionsResult.
 */
package one.phobos.omnichan.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast
import com.github.piasy.biv.BigImageViewer
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrPosition
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import one.phobos.omnichan.BuildConfig
import one.phobos.omnichan.ImageDownloader
import one.phobos.omnichan.ReverseImageSearch
import one.phobos.omnichan.LinkLauncher
import one.phobos.omnichan.R
import one.phobos.omnichan.databases.getDatabase
import one.phobos.omnichan.fragments.AdFragment
import one.phobos.omnichan.fragments.PhotoFragment
import one.phobos.omnichan.fragments.PhotoFragment2
import one.phobos.omnichan.fragments.WebmFragment
import one.phobos.omnichan.fragments.ZoomableImageFragment
import one.phobos.omnichan.image.GlideImageLoader
import one.phobos.omnichan.models.PhotoInfo
import one.phobos.omnichan.views.HackyViewPager
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.dip
import java.io.File

class ViewPagerActivity: AppCompatActivity(), AnkoLogger {
    /**
     * Replaced once in onCreate. Every index into it comes from currPos or a pager position, so
     * both must stay below its size.
     */
    private var photoInfo = listOf<PhotoInfo>()
    /**
     * True only when the list came from the intent extra. It decides whether
     * DownloadGalleryActivity is handed the list itself.
     */
    private var hasPhotoInfo = false
    /**
     * Written by onCreate and by the page listener, and read by every menu action and by the
     * permission callback.
     */
    private var currPos = 0
    /**
     * Read from the "isCatalog" extra, which defaults to true. It picks which broadcast action
     * broadcastPosition sends.
     */
    private var isCatalog = true

    /**
     * Set from "image_scroll_preference". While false, page changes are not broadcast.
     */
    private var imageScrollEnabled = true
    /**
     * Save and share use the same request code, so after a grant the callback cannot tell them
     * apart and only saves.
     */
    private val permissionRequestCode = 111
    /**
     * These four are filled from intent extras in onCreate. They are passed to ImageDownloader and
     * DownloadGalleryActivity.
     */
    var site: String = ""
        private set
    var board: String = ""
        private set
    var threadId: String = ""
        private set
    var threadName: String = ""
        private set

    override fun onCreateOptionsMenu(menu: Menu) : Boolean {
        // Both menu resources are inflated into the same menu. Returning true makes it visible.
        menuInflater.inflate(2131492865, menu)
        menuInflater.inflate(2131492874, menu)

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            permissionRequestCode -> {
                // An empty grantResults array means the request was interrupted, so that case goes
                // down the refusal branch.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Saving image", Toast.LENGTH_SHORT).show()
                    // Saves the page current at grant time without the share flag, even if Share
                    // started the request.
                    imageSaver(photoInfo[currPos].photoUrl)
                } else {
                    val text = "Sorry, you can't save images unless you grant this app " +
                            "permission to write to storage"
                    alert(text) {
                        positiveButton("Close") { }
                    }.show()
                }
                return
            }
        }
    }

    private fun broadcastPosition(position: Int) {
        // Sends a local broadcast, delivered only inside this app, carrying the position under the
        // "position" extra. The action string tells catalog listeners apart from thread listeners.
        val intent = if (isCatalog) {
            Intent("gallery-swipe-event-catalog" )
        } else {
            Intent("gallery-swipe-event-thread")
        }
        intent.putExtra("position", position)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Runs on the main dispatcher, but the download itself runs in Anko's bg block. await suspends
     * instead of blocking, so the Toast and startActivity calls afterward run on the UI thread.
     * The Deferred lets a caller wait for completion, although the callers shown here ignore it.
     */
    fun imageSaver(imageUrl: String, share: Boolean = false): Deferred<Any> = GlobalScope.async(Dispatchers.Main) {
        val savedLocation = bg {
            ImageDownloader(
                    applicationContext,
                    site,
                    board,
                    threadName,
                    threadId
            ).downloadImage(imageUrl)
        }.await()

        // downloadImage signals failure with an empty path, and a valid path otherwise.
        if (savedLocation == "") {
            Toast.makeText(this@ViewPagerActivity, "Image save failed", Toast.LENGTH_SHORT).apply { show() }
        } else {
            if (share) {
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(savedLocation)))
                    type = when (File(savedLocation).name.split(".").last()) {
                        "png" -> "image/png"
                        "jpg" -> "image/jpg"
                        "jpeg" -> "image/jpeg"
                        "bmp" -> "image/bmp"
                        "gif" -> "image/gif"
                        "webm" -> "video/webm"
                        "mp4" -> "video/mp4"
                        else -> "*/*"
                    }
                }
                // Always wrapped in a chooser, so the user picks the target app each time.
                startActivity(Intent.createChooser(shareIntent, "Share image"))
            } else {
                // Shows only the last path segment. For example, "/dl/a/123.jpg" is shown as
                // "123.jpg".
                Toast.makeText(
                        this@ViewPagerActivity,
                        "Image saved as ${savedLocation.split("/").last()}",
                        Toast.LENGTH_SHORT
                ).apply { show() }
            }
        }
    }

    override fun onDestroy() {
        // Runs whenever the flavor is "free", whether or not the is_ad_free preference kept
        // onCreate from loading ads.
        if (BuildConfig.FLAVOR == "free") {
            AdFragment.destroyAds()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.downloadAll -> {
                if (hasPhotoInfo) {
                    // With a list from the intent, the download screen gets it along with the
                    // identifiers. Otherwise it gets only site, board, thread ID and name.
                    startActivity<one.phobos.omnichan.activities.DownloadGalleryActivity>(
                        "photoInfo" to photoInfo,
                        "site" to site,
                        "board" to board,
                        "threadID" to threadId,
                        "threadName" to threadName
                    )
                } else {
                    startActivity<one.phobos.omnichan.activities.DownloadGalleryActivity>(
                        "site" to site,
                        "board" to board,
                        "threadID" to threadId,
                        "threadName" to threadName
                    )
                }

                return true
            }
            R.id.fullScreen -> {
                // Hides the action bar and shows the exit holder. The exit button's listener is
                // set again each time, which reverses both changes.
                supportActionBar?.hide()
                val exitRelativeLayout = findViewById<RelativeLayout>(R.id.fullScreenExitHolder)
                exitRelativeLayout.visibility = View.VISIBLE

                val exitButton = findViewById<ImageButton>(R.id.fullScreenExit)
                exitButton.setOnClickListener {
                    supportActionBar?.show()
                    val exitRelativeLayout = findViewById<RelativeLayout>(R.id.fullScreenExitHolder)
                    exitRelativeLayout.visibility = View.GONE
                }
                return true
            }
            R.id.openImageBrowser -> {
                // Opens the current page's full-size URL through LinkLauncher rather than in this
                // screen.
                LinkLauncher.open(this, Uri.parse(photoInfo[currPos].photoUrl))
                return true
            }
            R.id.saveImage -> {
                // If permission is missing, nothing is saved now. On API 23 and later a request is
                // made and its answer arrives in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission is not granted
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                permissionRequestCode)
                    }
                } else {
                    Toast.makeText(this, "Saving image", Toast.LENGTH_SHORT).show()
                    imageSaver(photoInfo[currPos].photoUrl)
                }
                return true
            }
            R.id.shareImage -> {
                if (ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission is not granted
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                permissionRequestCode)
                    }
                } else {
                    Toast.makeText(this,
                            "Saving image in order to share",
                            Toast.LENGTH_SHORT).show()
                    // Same download path as save, but share = true sends the file to a chooser
                    // instead of showing a Toast.
                    imageSaver(photoInfo[currPos].photoUrl, share = true)
                }
                return true
            }
            else -> {
                // Any item in imageGroup is treated as a reverse-search choice. Its itemId and the
                // current URL go to ReverseImageSearch.openSearch.
                return if (item.groupId == R.id.imageGroup) {
                    ReverseImageSearch.openSearch(
                            this,
                            item.itemId,
                            photoInfo[currPos].photoUrl
                    )
                    true
                } else super.onOptionsItemSelected(item)
            }

        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // The list must be loaded before anything below indexes it with startPosition.
        if (intent.hasExtra("photoInfo")) {
            photoInfo = intent.getParcelableArrayListExtra("photoInfo")
            hasPhotoInfo = true
        } else {
            photoInfo = getDatabase(this).getPhotos()
        }

        site = intent.getStringExtra("site")
        board = intent.getStringExtra("board")
        threadId = intent.getStringExtra("threadID")
        threadName = intent.getStringExtra("threadName")

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        val theme = prefs.getString("theme_choice", "Default")
        // "Tomorrow" and "AMOLED" share one style and every other theme uses the other. The style
        // is applied before super.onCreate and setContentView so that inflated views pick it up.
        if (theme == "Tomorrow" || theme == "AMOLED") {
            this.theme.applyStyle(2131755388, true)
        } else {
            this.theme.applyStyle(2131755387, true)
        }
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        super.onCreate(savedInstanceState)
        // The image loader is registered before the layout and adapter exist, so it is ready
        // before any page fragment is created.
        BigImageViewer.initialize(GlideImageLoader.create(applicationContext))

        setContentView(2131427362)

        val photoViewPager = findViewById<View>(R.id.view_pager) as HackyViewPager
        val prefs1 = PreferenceManager.getDefaultSharedPreferences(this)
        imageScrollEnabled = prefs1.getBoolean("image_scroll_preference", true)
        isCatalog = intent.getBooleanExtra("isCatalog", true)

        val filenameSelected = intent.getStringExtra("filename")
        // Looks for the first item whose thumbnailUrl equals the "filename" extra. If none matches
        // or the extra is absent, indexOfFirst gives -1, which is clamped to 0.
        var startPosition = photoInfo.indexOfFirst { it.thumbnailUrl == filenameSelected }
        if (startPosition < 0) startPosition = 0

        photoViewPager.adapter = PhotoPagerAdapter(supportFragmentManager)

        val prefs2 = PreferenceManager.getDefaultSharedPreferences(this)
        // Ads load only in the free flavor and only while "is_ad_free" is false, its default.
        val showAds = !prefs2.getBoolean("is_ad_free", false)

        if (BuildConfig.FLAVOR == "free" && showAds) {
            AdFragment.loadAds(this)
        }

        photoViewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // The title and a 1-based counter are updated on each selection. For example,
                // position 4 of 10 items shows "5/10".
                supportActionBar?.title = photoInfo[position].prettyName
                supportActionBar?.subtitle ="${position + 1}/${photoInfo.size}"
                currPos = position
                // Ad pages are never broadcast. For other pages, the item's own galleryPosition is
                // sent rather than the pager index.
                if (imageScrollEnabled && photoInfo[position].type != PhotoInfo.AD) {
                    broadcastPosition(photoInfo[position].galleryPosition)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Sets the same title and counter that onPageSelected writes, this time for the starting
        // page. The pager is then moved to startPosition.
        supportActionBar?.title = photoInfo[startPosition].prettyName
        supportActionBar?.subtitle ="${startPosition + 1}/${photoInfo.size}"
        photoViewPager.currentItem = startPosition
        currPos = startPosition

        val prefs3 = PreferenceManager.getDefaultSharedPreferences(this)

        // When the preference is on, which is the default, the frame layout is wrapped for
        // vertical swipe-to-close. A close needs a fling faster than 2400 or a drag past 15% of
        // the distance, starting within 32dp of the touch edge, and the scrim fades to fully
        // transparent.
        if (prefs3.getBoolean("swipe_to_close_gallery_preference", true)) {
            val config = SlidrConfig.Builder()
                    .velocityThreshold(2400F)
                    .distanceThreshold(0.15F)
                    .touchSize(dip(32).toFloat())
                    .scrimEndAlpha(0F)
                    .position(SlidrPosition.VERTICAL)
                    .build()

            val frameLayout = findViewById<FrameLayout>(R.id.frame_layout)
            com.r0adkll.slidr.Slidr.replace(frameLayout, config)
        }
    }

    /**
     * FragmentStatePagerAdapter creates page fragments on demand and keeps saved state for pages
     * that scroll away. The page count follows photoInfo's size.
     */
    inner class PhotoPagerAdapter(fm: FragmentManager) : android.support.v4.app.FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return photoInfo.size
        }

        override fun getItemPosition(obj: Any): Int {
            return super.getItemPosition(obj)
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
        }

        override fun getItem(position: Int): Fragment {
            // PHOTO and any unlisted type use PhotoFragment2, GIF uses ZoomableImageFragment, WEBM
            // uses WebmFragment and EMBED uses PhotoFragment. The AD fragment is created without
            // the item.
            when (photoInfo[position].type) {
                PhotoInfo.PHOTO -> {
                    return PhotoFragment2.newInstance(photoInfo[position])
                }
                PhotoInfo.GIF -> {
                    return ZoomableImageFragment.newInstance(photoInfo[position])
                }
                PhotoInfo.AD -> {
                    return AdFragment.createFragment()
                }
                PhotoInfo.WEBM-> {
                    return WebmFragment.newInstance(photoInfo[position])
                }
                PhotoInfo.EMBED -> {
                    return PhotoFragment.newInstance(photoInfo[position])
                }
                else -> {
                    return PhotoFragment2.newInstance(photoInfo[position])
                }
            }

        }
    }

    /**
     * Read-only access to the scroll preference loaded in onCreate.
     */
    val isImageScrollEnabled get() = imageScrollEnabled
}
