// The gallery and download jobs through the real screens and service, the images served by the chan
// stand-in: the viewer (ViewPagerActivity) and its pages, its menu, the download gallery and ImageDownloadService.
package one.phobos.omnichan

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import chanserver.ChanServer
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.github.piasy.biv.view.BigImageView
import com.google.android.gms.ads.AdView
import one.phobos.omnichan.ChanTestData.png
import one.phobos.omnichan.activities.DownloadGalleryActivity
import one.phobos.omnichan.activities.ThreadActivity
import one.phobos.omnichan.activities.ViewPagerActivity
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.api.ChanRegistry
import one.phobos.omnichan.fragments.AdFragment
import one.phobos.omnichan.fragments.PhotoFragment
import one.phobos.omnichan.fragments.PhotoFragment2
import one.phobos.omnichan.fragments.WebmFragment
import one.phobos.omnichan.fragments.ZoomableImageFragment
import one.phobos.omnichan.models.PhotoInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO

/**
 * NATIVE graphics let bitmaps really decode and draw, which the image-size and draw checks below
 * depend on; the shadow is registered so every notification posted is recorded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GalleryTest.PostedNotifications::class])
class GalleryTest {
    /** Keeps every notification posted, also those cancelled later (the download service cancels its own). */
    @Implements(NotificationManager::class)
    class PostedNotifications : ShadowNotificationManager() {
        /**
         * Static, so it outlives each test; setUp clears it.
         */
        companion object { val posted = mutableListOf<Notification>() }
        @Implementation
        override fun notify(tag: String?, id: Int, notification: Notification) {
            // Recorded before the parent call, so a notification cancelled later still stays in
            // the list.
            posted += notification
            super.notify(tag, id, notification)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Every screen a test opens is kept here so closeScreens can take it down.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    private lateinit var saveDir: File
    /**
     * Number of the thread's first post; the viewer's extras and the save folders use it.
     */
    private var op = 0L

    @Before
    fun setUp() {
        PostedNotifications.posted.clear()
        // Each test gets ChanServer over a new temp directory, so posts and files from one test do
        // not reach another.
        ChanServer.start(Files.createTempDirectory("gallery").toFile())
        ChanTestData.freshDatabase()
        saveDir = Files.createTempDirectory("saved").toFile()
        // Saves go to a temp directory the tests can list and read.
        prefs.edit().putString("save_directory", saveDir.path).apply()
        // Granted so saving goes ahead without a prompt; the refusal test takes it back.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun closeScreens() = screens.forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * 20x10, unlike the 40x30 png, so the width a view reports tells a thumbnail from the full
     * image.
     */
    private fun image(format: String) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

    /** A 4chan thread with cat.png (OP), dog.png, anim.gif, fox.png and their thumbnails (a PNG each); its photos as
     *  the thread screen lists them. */
    private fun photos(): List<PhotoInfo> {
        // Four posts with files, so the viewer lists four photos; anim.gif holds real GIF bytes.
        op = ChanServer.addPost("4chan", "g", 0, """{"sub":"Pets"}""", "cat.png", png)
        ChanServer.addPost("4chan", "g", op, "{}", "dog.png", png)
        ChanServer.addPost("4chan", "g", op, "{}", "anim.gif", image("gif"))
        ChanServer.addPost("4chan", "g", op, "{}", "fox.png", png)
        // The thread is fetched through the app's own chan API from ChanServer, each post becomes
        // a PhotoInfo with its index, and a small PNG is written under each thumbnail's file name
        // so those links load.
        return ChanRegistry.forChan(ChanEnum.FOURCHAN).getThread("/g/", "$op", app).mapIndexed { i, p -> PhotoInfo(p, i) }
                .onEach { File(ChanServer.dataDir(), "4chan/g/" + it.thumbnailUrl.substringAfterLast("/")).writeBytes(image("png")) }
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(type, intent).also { screens += it }.setup().get()

    /** The viewer started with the extras the thread screen gives it, on the photo with that thumbnail. */
    private fun viewer(photos: List<PhotoInfo>, thumbnail: String = photos[0].thumbnailUrl) = open(ViewPagerActivity::class.java,
            Intent(app, ViewPagerActivity::class.java).putParcelableArrayListExtra("photoInfo", ArrayList(photos))
                    .putExtra("filename", thumbnail).putExtra("isCatalog", false).putExtra("site", "4chan")
                    .putExtra("board", "/g/").putExtra("threadID", "$op").putExtra("threadName", "Pets"))

    /** Runs the main looper (and its clock) until done() holds or ms have passed. */
    private fun settle(ms: Long = 10000, done: () -> Boolean = { false }): Boolean {
        // Returns done() at the end instead of throwing, so the caller's assertTrue fails on a
        // timeout; with the default done, it runs the looper for the whole ms.
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        return done()
    }

    /** Picks a menu item as the screen's own options menu holds it (reverse search items in their group). */
    private fun Activity.select(id: Int) = onOptionsItemSelected(MenuBuilder(this).also { onCreateOptionsMenu(it) }.findItem(id))

    /**
     * The pager is moved first and the looper run so the page's fragment exists; instantiateItem
     * then hands back the fragment the adapter already holds for that position.
     */
    private fun ViewPagerActivity.page(position: Int): Fragment {
        val pager = findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = position
        settle(300)
        return (pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, position) as Fragment
    }

    /**
     * Measures and lays out at 1080 wide and the given height, so the RecyclerView binds the cells
     * that fit; it is called again after each select-all to rebind them.
     */
    private fun View.lay(height: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, height)
    }

    /**
     * Title and subtitle with a space between, as "cat.png 1/2": file name, then position out of
     * count.
     */
    private val ViewPagerActivity.titles get() = "${supportActionBar!!.title} ${supportActionBar!!.subtitle}"

    /**
     * Each call takes the next started activity off the queue, so consecutive calls see
     * consecutive intents.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun thumbnailTapInThreadOpensViewerOnThatImageAndSwipesFollowTheList() {
        op = ChanServer.addPost("4chan", "g", 0, """{"sub":"Pets"}""", "cat.png", png)
        // Ten replies without files sit between the two files, so the reply with dog.png is at
        // list position 11 and the viewer still has only two photos.
        repeat(10) { ChanServer.addPost("4chan", "g", op, """{"com":"meow $it"}""", null, null) }
        ChanServer.addPost("4chan", "g", op, "{}", "dog.png", png)
        val thread = open(ThreadActivity::class.java, Intent(app, ThreadActivity::class.java)
                .putExtra("board", "/g/").putExtra("chan", "4chan").putExtra("thread", "$op"))
        val list = thread.catalog.layoutManager as LinearLayoutManager
        // Waits until the list has laid out rows before clicking one.
        assertTrue(settle { list.findLastVisibleItemPosition() > 0 })
        // Row 0 is the OP, whose thumbnail is cat.png.
        thread.catalog.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.thumbnail).performClick()

        val intent = shadowOf(thread).nextStartedActivity
        assertEquals(ViewPagerActivity::class.java.name, intent.component!!.className)
        val viewer = open(ViewPagerActivity::class.java, intent)
        assertEquals("cat.png 1/2", viewer.titles)
        viewer.page(1)
        assertEquals("dog.png 2/2", viewer.titles)
        // the thread list follows the page the viewer swiped to
        settle(300)
        // 11 is the dog.png reply: OP at 0, ten text replies at 1 to 10.
        assertEquals(11, list.findLastVisibleItemPosition())
    }

    @Test
    fun photoPageShowsThumbnailThenFullImageWithProgress() {
        val viewer = viewer(photos())
        // Page 0 holds cat.png, shown by a BigImageView.
        val image = (viewer.page(0) as PhotoFragment2).view as BigImageView
        val ssiv = image.findViewById<SubsamplingScaleImageView>(R.id.mSSIV)
        // Child 1 is the thumbnail view and child 2 the progress text.
        val thumbnail = image.getChildAt(1) as ImageView
        val progress = image.getChildAt(2) as TextView
        assertTrue(settle { thumbnail.drawable != null && progress.visibility == View.GONE })
        // Progress ends at "100%", and a width of 40 means the full 40x30 PNG was decoded, not a
        // 20-wide thumbnail.
        assertEquals("100% 40", "${progress.text} ${ssiv.sWidth}")
        // the full image takes over once the screen has drawn it
        val canvas = Canvas(Bitmap.createBitmap(viewer.window.decorView.width, viewer.window.decorView.height, Bitmap.Config.ARGB_8888))
        // The screen is drawn on each round until the full image reports loaded and the thumbnail
        // has been taken out of the view.
        assertTrue(settle { viewer.window.decorView.draw(canvas); ssiv.isImageLoaded && image.indexOfChild(thumbnail) < 0 })
        assertEquals("cat.png 1/4", viewer.titles)
    }

    @Test
    fun gifPageLoadsThroughThumbnailLoaderAndHidesItsProgress() {
        val photos = photos()
        // Starts on the GIF's thumbnail, which is photo 2.
        val page = viewer(photos, photos[2].thumbnailUrl).page(2) as ZoomableImageFragment
        val root = page.view as ViewGroup
        // Child 0 shows the image and child 1 is the progress bar.
        val progress = root.getChildAt(1) as ProgressBar
        assertTrue(settle { progress.visibility == View.GONE })
        // The image comes out as a GifDrawable, so the GIF bytes were decoded as a GIF.
        assertTrue((root.getChildAt(0) as ImageView).drawable is GifDrawable)
    }

    @Test
    fun webmEmbedYoutubeAndAdItemsGetTheirPages() {
        // A post whose file is named .webm; its bytes are a PNG, since only the video link is
        // checked.
        op = ChanServer.addPost("4chan", "g", 0, "{}", "clip.webm", png)
        val webm = ChanRegistry.forChan(ChanEnum.FOURCHAN).getThread("/g/", "$op", app).map { PhotoInfo(it, 0) }
        // Adds an embed item, a video-site thumbnail and an ad item, so pages 1 to 3 cover the
        // other fragment kinds.
        val viewer = viewer(webm + listOf(PhotoInfo("https://8ch.net/static/t.png", "embed-Vimeo-https://vimeo.com/7-2", "", 1),
                PhotoInfo("https://8ch.net/static/t.png", "https://img.youtube.com/vi/a_b-c/0.jpg", "", 2), PhotoInfo.AD_INFO()))

        val video = (viewer.page(0) as WebmFragment).view as ViewGroup
        // Child 0 is the VideoView and child 1 an overlay.
        val player = shadowOf(video.getChildAt(0) as VideoView)
        // The video plays straight from the photo's own link.
        assertEquals(webm[0].photoUrl, player.videoURIString)
        // Called by hand, since nothing prepares the video in the test; the overlay should then be
        // hidden and playback started.
        player.onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(View.GONE, video.getChildAt(1).visibility)
        assertEquals(ShadowVideoView.START, player.currentVideoState)

        // Embeds get a PhotoFragment; the title names the kind instead of a file name.
        val embed = viewer.page(1) as PhotoFragment
        assertEquals("Embedded Video 2/4", viewer.titles)
        assertEquals("Vimeo embed. Click to open", ((embed.view as ViewGroup).getChildAt(1) as TextView).text)
        embed.view!!.performClick()
        assertEquals(Uri.parse("https://vimeo.com/7-2"), nextStarted()!!.data)
        (viewer.page(2) as PhotoFragment).view!!.performClick()
        assertEquals("YouTube Video 3/4", viewer.titles)
        // The id "a_b-c" is taken from the thumbnail path after "vi/" and opened as a short link.
        assertEquals(Uri.parse("http://youtu.be/a_b-c"), nextStarted()!!.data)

        val ad = viewer.page(3) as AdFragment
        assertEquals("Advertisement 4/4", viewer.titles)
        // The ad page stays hidden while no ad has loaded.
        assertEquals(View.GONE, ad.view!!.visibility)

        // closing the viewer destroys its ad loader; the next viewer makes a new one
        val loader = AdFragment.getNativeAdLoader()!!
        screens.last().pause().stop().destroy()
        viewer(webm)
        // Not null and not the old one: a new loader.
        assertTrue(AdFragment.getNativeAdLoader().let { it != null && it !== loader })
    }

    @Test
    fun saveImageWritesIntoSubfoldersAndNumbersATakenName() {
        // The folders come out as site/board/thread, "4chan/g/<op>", whatever order the set holds.
        prefs.edit().putBoolean("subfolders", true).putStringSet("subfolder_location", setOf("thread_number", "site", "board")).apply()
        val photos = photos()
        val viewer = viewer(photos, photos[1].thumbnailUrl)
        val name = photos[1].photoUrl.substringAfterLast("/")
        val dir = File(saveDir, "4chan/g/$op")
        viewer.select(R.id.saveImage)
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == "Image saved as $name" })
        viewer.select(R.id.saveImage)
        // The same name saved again gets "(1)" before the extension: "x.png" then "x(1).png".
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == "Image saved as ${name.replace(".png", "(1).png")}" })
        assertEquals(setOf(name, name.replace(".png", "(1).png")), dir.list()!!.toSet())
        // The saved file holds exactly the bytes ChanServer served.
        assertArrayEquals(png, File(dir, name).readBytes())
        // a name without a dot gets its number at the end
        val bare = photos[1].photoUrl.substringBeforeLast(".")
        // imageSaver takes a link directly; this one has no extension.
        viewer.imageSaver(bare)
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == "Image saved as ${bare.substringAfterLast("/")}" })
        viewer.imageSaver(bare)
        // With no dot, the number goes on the end: "x" then "x(1)".
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == "Image saved as ${bare.substringAfterLast("/")}(1)" })
    }

    @Test
    fun shareSavesTheImageAndOffersItInAChooser() {
        val viewer = viewer(photos())
        // Sharing first saves the image, then starts a chooser; the wait covers the save.
        viewer.select(R.id.shareImage)
        assertTrue(settle { shadowOf(viewer).peekNextStartedActivity() != null })
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // A send intent typed from the file, here a PNG.
        assertEquals("${Intent.ACTION_SEND} image/png", "${share.action} ${share.type}")
        val file = File(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        // No subfolder setting in this test, so the file lands directly in the save directory.
        assertEquals(saveDir, file.parentFile)
        assertArrayEquals(png, file.readBytes())
    }

    @Test
    fun openInBrowserAndEachReverseSearchEngineOpenTheImageLink() {
        val photos = photos()
        val url = photos[0].photoUrl
        val viewer = viewer(photos)
        viewer.select(R.id.openImageBrowser)
        // Intent has no equals of its own, so the two are compared as URI strings.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse(url)).toUri(0), nextStarted()!!.toUri(0))
        // Each engine gets the image link put raw into its search URL, with no encoding.
        val engines = listOf(R.id.ris_iqdb to "https://iqdb.org/?url=$url",
                R.id.ris_google to "https://www.google.com/searchbyimage?image_url=$url",
                R.id.ris_tineye to "https://www.tineye.com/search?url=$url",
                R.id.ris_saucenao to "https://saucenao.com/search.php?url=$url",
                R.id.ris_whatanime to "https://whatanime.ga/?url=$url",
                R.id.ris_yandex to "https://yandex.com/images/search?url=$url&rpt=imageview",
                R.id.ris_bing to "https://www.bing.com/images/search?q=imgurl:$url&view=detailv2&iss=sbi&FORM=IRSBIQ&redirecturl=#enterInsights")
        for ((id, link) in engines) {
            // true means the screen handled the item.
            assertTrue(viewer.select(id))
            assertEquals(link, nextStarted()!!.dataString)
        }
    }

    @Test
    fun fullScreenHidesTheBarUntilItsExitButton() {
        val viewer = viewer(photos())
        val exit = viewer.findViewById<View>(R.id.fullScreenExitHolder)
        viewer.select(R.id.fullScreen)
        // Full screen hides the action bar and shows the exit holder.
        assertEquals("false ${View.VISIBLE}", "${viewer.supportActionBar!!.isShowing} ${exit.visibility}")
        viewer.findViewById<View>(R.id.fullScreenExit).performClick()
        // Lets the looper run before the bar and holder are checked again.
        settle(300)
        assertEquals("true ${View.GONE}", "${viewer.supportActionBar!!.isShowing} ${exit.visibility}")
    }

    @Test
    fun swipingThePhotoDownClosesTheViewerAndAShortDragDoesNot() {
        val viewer = viewer(photos())
        val screen = viewer.window.decorView
        // Seven events, down, five moves and up, 200 ms apart, moving straight down by dy in equal
        // steps from y 200.
        fun drag(dy: Float) {
            val t = SystemClock.uptimeMillis()
            for (i in 0..6) {
                val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 6 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
                screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 200L * i, action, 100F, 200F + dy * i / 6, 0))
            }
        }
        // A 30-pixel drag leaves the viewer open.
        drag(30F)
        assertTrue(!viewer.isFinishing)
        // A drag of half the screen height closes it.
        drag(screen.height * 0.5F)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun refusingStorageShowsTheAlertInViewerAndDownloadGallery() {
        // Refused before the viewer opens, so the save asks for permission instead of saving.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val viewer = viewer(photos())
        viewer.select(R.id.saveImage)
        val asked = shadowOf(viewer).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // The refusal is delivered by hand, as the screen would get it back from the system.
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Sorry, you can't save images unless you grant this app permission to write to storage",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // The download gallery opens from the viewer's intent and asks again on its own.
        viewer.select(R.id.downloadAll)
        val gallery = open(DownloadGalleryActivity::class.java, nextStarted()!!)
        gallery.select(R.id.downloadAll)
        val galleryAsked = shadowOf(gallery).lastRequestedPermission
        gallery.onRequestPermissionsResult(galleryAsked.requestCode, galleryAsked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.need_write_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Neither refusal wrote a file.
        assertTrue(saveDir.list()!!.isEmpty())
    }

    @Test
    fun downloadAllSelectsImagesAndTheServiceSavesTheSelectedOnesWithProgress() {
        // Saves go into a folder named after the thread, "Pets".
        prefs.edit().putBoolean("subfolders", true).putStringSet("subfolder_location", setOf("thread_name")).apply()
        val photos = photos()
        viewer(photos).select(R.id.downloadAll)
        val gallery = open(DownloadGalleryActivity::class.java, nextStarted()!!)
        val grid = gallery.findViewById<RecyclerView>(R.id.galleryRV)
        // Height 1000 fits all cells, so cells 0 to 2 are bound.
        grid.lay(1000)
        fun cell(i: Int) = grid.findViewHolderForAdapterPosition(i)!!.itemView
        // Subtitle is selected out of listed, followed by each checkbox: "3/3" with four photos
        // means the GIF is not listed, so cells 0 to 2 are cat, dog and fox.
        fun state() = "${gallery.supportActionBar!!.subtitle} " + (0..2).map { cell(it).findViewById<CheckBox>(R.id.imageCheckBox).isChecked }
        assertEquals("3/3 [true, true, true]", state())
        // Tapping a cell toggles its checkbox, like tapping the checkbox itself below.
        cell(0).performClick()
        assertEquals("2/3 [false, true, true]", state())
        // With some selected, select-all selects all; the next call, with all selected, clears
        // them.
        gallery.select(R.id.selectAll)
        grid.lay(1000)
        assertEquals("3/3 [true, true, true]", state())
        gallery.select(R.id.selectAll)
        grid.lay(1000)
        assertEquals("0/3 [false, false, false]", state())
        cell(1).findViewById<View>(R.id.imageCheckBox).performClick()
        cell(2).performClick()
        // Cells 1 and 2, dog and fox, are the ones left selected, photos 1 and 3.
        assertEquals("2/3 [false, true, true]", state())

        gallery.select(R.id.downloadAll)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog counts the selected files, 2.
        assertEquals("2 ${app.getString(R.string.n_files_fill_download_to)}", shadowOf(confirm).message)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(300)
        // Confirming ends the gallery and starts the service, which the test builds and runs by
        // hand.
        assertTrue(gallery.isFinishing)
        val service = Robolectric.buildService(ImageDownloadService::class.java, shadowOf(app).nextStartedService).create()
        service.startCommand(0, 1)
        val saved = listOf(photos[1], photos[3]).map { File(saveDir, "Pets/" + it.photoUrl.substringAfterLast("/")).path }
        // Each saved file is handed to the media scanner; the wait ends once both paths are there.
        assertTrue(settle { ShadowMediaScannerConnection.getSavedPaths() == saved.toSet() })
        saved.forEach { assertArrayEquals(png, File(it).readBytes()) }
        // One notification per file, "1/2" then "2/2", the last with progress 2.
        assertEquals(listOf("1/2", "2/2"), PostedNotifications.posted.map { "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" })
        assertEquals(2, PostedNotifications.posted.last().extras.getInt(Notification.EXTRA_PROGRESS))
        // None is left showing once the service is done.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
    }

    @Test
    fun bannerIsEmptyAndHiddenWhenAdFreeAndGoesWithTheScreen() {
        val photos = photos()
        val intent = Intent(app, DownloadGalleryActivity::class.java).putParcelableArrayListExtra("photoInfo", ArrayList(photos))
                .putExtra("site", "4chan").putExtra("board", "/g/").putExtra("threadID", "$op").putExtra("threadName", "Pets")
        val shown = Robolectric.buildActivity(DownloadGalleryActivity::class.java, intent).setup()
        val banner = shown.get().findViewById<AdView>(R.id.galleryAdBanner)
        // The banner is visible but empty: no ad loads in the test.
        assertEquals("${View.VISIBLE} 0", "${banner.visibility} ${banner.childCount}")
        // Destroyed before the setting changes, so the next screen reads it afresh.
        shown.pause().stop().destroy()

        prefs.edit().putBoolean("is_ad_free", true).apply()
        val adFree = open(DownloadGalleryActivity::class.java, intent)
        // With is_ad_free set, the banner is hidden.
        assertEquals(View.GONE, adFree.findViewById<View>(R.id.galleryAdBanner).visibility)
    }
}
