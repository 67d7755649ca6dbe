// Each chan site's code (ChanRegistry.forChan) against the chan stand-in server holding posts this test
// writes: catalog and thread come back parsed by the real PostParser; board lists and titles where the site's
// code can read them (the 8chan board list reads a hidden key and throws).
package one.phobos.omnichan

import android.text.style.StrikethroughSpan
import chanserver.ChanServer
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import one.phobos.omnichan.ChanTestData.context
import one.phobos.omnichan.ChanTestData.png
import one.phobos.omnichan.ChanTestData.spans
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.api.ChanRegistry
import one.phobos.omnichan.events.ApiErrorEvent
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.models.FourTwentyPost
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.models.QuoteLink
import one.phobos.omnichan.models.ThreadLink
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.nio.file.Files

/**
 * Each test puts a board and thread on ChanServer, then reads them back through the site code
 * returned by ChanRegistry.forChan, checking the parsed posts, URLs and board data.
 */
@RunWith(RobolectricTestRunner::class)
class ChanSitesTest {
    companion object {
        /**
         * Created once when the class loads, so every test in it reuses this server directory.
         */
        val data = Files.createTempDirectory("chansites").toFile()
    }

    @Before
    fun setUp() {
        // started inside the test environment: a server made before Robolectric's set-up resets TLS handshakes
        ChanServer.start(data)
        // A fresh database for each test.
        ChanTestData.freshDatabase()
    }

    /** A thread on the server: an opening post with a file, and one reply whose comment is made from the OP number. */
    private fun thread(site: String, board: String, reply: (Long) -> String): Pair<Long, String> {
        // The description carries an escaped ampersand so that board lists can be checked for
        // decoding it. The last argument is false only for 420chan, and it comes back as the last
        // field of ChanBoard below.
        ChanServer.addBoard(site, board, "Title of $board", "About &amp; $board", site != "420chan")
        // The subject also carries an escaped ampersand, which assertOp expects decoded as "Tea &
        // cake".
        val op = ChanServer.addPost(site, board, 0, """{"sub":"Tea &amp; cake","com":"first"}""", "cat.png", png)
        // JsonPrimitive turns the reply HTML into a quoted, escaped JSON string, so quotes and
        // brackets in it keep the post JSON intact.
        ChanServer.addPost(site, board, op, """{"com":${JsonPrimitive(reply(op))}}""", null, null)
        // Returns the OP number and the "tim" the server stored for its file, from which each site
        // builds its image URLs.
        return op to ChanServer.posts(site, board, op)!![0].asJsonObject["tim"].asString
    }

    private fun assertOp(post: Post, thumbnail: String, image: String) {
        assertEquals("Tea & cake", post.subject)
        assertEquals(listOf(thumbnail, image), listOf(post.thumbnail_string, post.image_string))
        // Fetching both URLs must return the posted PNG, so requests to these hosts reach
        // ChanServer in this run.
        assertArrayEquals(png, URL(post.thumbnail_string).readBytes())
        assertArrayEquals(png, URL(post.image_string).readBytes())
    }

    @Test
    fun fourChan() {
        val (op, tim) = thread("4chan", "g") { """<a href="#p$it" class="quotelink">&gt;&gt;$it</a><br>ok""" }
        // A second board with the last flag false, which getBoards must report as such.
        ChanServer.addBoard("4chan", "b", "Random", "", false)
        val api = ChanRegistry.forChan(ChanEnum.FOURCHAN)

        val catalog = api.getCatalog("/g/", context)
        assertEquals(listOf("$op"), catalog.map { it.no })
        // 4chan thumbnails end in "s.jpg", while the full image keeps the file's ".png".
        assertOp(catalog[0], "https://i.4cdn.org/g/${tim}s.jpg", "https://i.4cdn.org/g/$tim.png")
        assertEquals(1, catalog[0].replies)
        val posts = api.getThread("/g/", "$op", context)
        assertOp(posts[0], "https://i.4cdn.org/g/${tim}s.jpg", "https://i.4cdn.org/g/$tim.png")
        // fileInfo combines the file name, its size in bytes and the 40x30 picture size.
        assertEquals("cat.png (${png.size} B, 40x30)", posts[0].fileInfo)
        assertEquals(">>$op (OP)\nok", posts[1].formattedComment.toString())
        // The QuoteLink's value is the quoted post number as an Int.
        assertEquals(op.toInt(), posts[1].formattedComment.spans(QuoteLink::class.java).single().second.value)
        // Parsing the thread links the OP back to the reply that quotes it.
        assertEquals(setOf(posts[1].no), posts[0].postreplies)

        assertEquals(listOf(ChanBoard("g", "Title of g", "About & g", true), ChanBoard("b", "Random", "", false)), api.getBoards())
        assertEquals("Title of g", api.getBoardTitle("g"))
        assertEquals(null, api.getBoardTitle("zz"))
    }

    @Test
    fun fourChanMissingThreadPostsTheHttpError() {
        val codes = mutableListOf<Int>()
        // Listens on the process-wide EventBus; it is unregistered in finally so that a failing
        // call does not leave it receiving events in later tests.
        val subscriber = object {
            @Subscribe fun onError(e: ApiErrorEvent) { codes += e.code }
        }
        EventBus.getDefault().register(subscriber)
        try {
            // A thread the server lacks yields an empty list and one ApiErrorEvent carrying 404.
            assertEquals(listOf<Post>(), ChanRegistry.forChan(ChanEnum.FOURCHAN).getThread("/g/", "424242", context))
        } finally {
            EventBus.getDefault().unregister(subscriber)
        }
        assertEquals(listOf(404), codes)
    }

    @Test
    fun eightChan() {
        val (op, tim) = thread("8chan", "v") {
            """<p class="body-line ltr quote">&gt;green</p><p class="body-line ltr "><a onclick="highlightReply('$it', event);" """ +
                """href="/v/res/$it.html#$it">&gt;&gt;$it</a> <s>old</s></p><p class="body-line ltr "><a href="/a/res/7.html#8">&gt;&gt;&gt;/a/8</a></p>"""
        }
        val api = ChanRegistry.forChan(ChanEnum.INFINITECHAN)

        val catalog = api.getCatalog("/v/", context)
        assertEquals(listOf("$op"), catalog.map { it.no })
        assertOp(catalog[0], "https://media.8ch.net/v/thumb/$tim.jpg", "https://media.8ch.net/v/src/$tim.png")
        val posts = api.getThread("/v/", "$op", context)
        assertOp(posts[0], "https://media.8ch.net/v/thumb/$tim.jpg", "https://media.8ch.net/v/src/$tim.png")
        val comment = posts[1].formattedComment
        // Each body-line paragraph ends with a newline, the OP quote gets "(OP)", and the
        // cross-board link text is followed by an arrow.
        assertEquals(">green\n>>$op (OP) old\n>>>/a/8 →\n", comment.toString())
        assertEquals(op.toInt(), comment.spans(QuoteLink::class.java).single().second.value)
        // The <s> element becomes a StrikethroughSpan over "old".
        assertEquals(listOf("old"), comment.spans(StrikethroughSpan::class.java).map { it.first })
        val link = comment.spans(ThreadLink::class.java).single().second
        // The href /a/res/7.html#8 gives board a, thread 7 and post 8.
        assertEquals(listOf("a", "7", "8"), listOf(link.board, link.thread, link.post))
        assertEquals(setOf(posts[1].no), posts[0].postreplies)

        assertEquals("Title of v", api.getBoardTitle("v"))
        assertThrows(JSONException::class.java) { api.getBoards() }
    }

    @Test
    fun fourTwentyChan() {
        val (op, tim) = thread("420chan", "b") { """<a href="#p$it" class="quotelink">&gt;&gt;$it</a>""" }
        val api = ChanRegistry.forChan(ChanEnum.FOURTWENTYCHAN)

        val catalog = api.getCatalog("/b/", context)
        assertEquals(listOf("$op"), catalog.map { it.no })
        // 420chan serves thumbnails under thumb/ ending in "s.jpg", and full files under src/.
        assertOp(catalog[0], "https://boards.420chan.org/b/thumb/${tim}s.jpg", "https://boards.420chan.org/b/src/$tim.png")
        val posts = api.getThread("/b/", "$op", context)
        assertOp(posts[0], "https://boards.420chan.org/b/thumb/${tim}s.jpg", "https://boards.420chan.org/b/src/$tim.png")
        assertEquals(">>$op (OP)", posts[1].formattedComment.toString())
        assertEquals(setOf(posts[1].no), posts[0].postreplies)
        // Thread URLs use http and the res path, with the post number as the fragment.
        assertEquals("http://boards.420chan.org/b/res/$op#${posts[1].no}", api.getThreadUrl("/b/", "$op", posts[1].no))
        // the site's own post model reads a served post: the file arrives as "filename"
        val served = JsonParser.parseString(URL("https://api.420chan.org/b/res/$op.json").readText()).asJsonObject["posts"].asJsonArray[0]
        assertEquals(listOf(tim, "first"), Gson().fromJson(served, FourTwentyPost::class.java).let { listOf(it.tim, it.comment) })

        // The 420chan board list gives a null description even though one was set.
        assertEquals(listOf(ChanBoard("b", "Title of b", null, false)), api.getBoards())
        assertEquals("Title of b", api.getBoardTitle("b"))
    }

    @Test
    fun lainchan() {
        val (op, tim) = thread("lainchan", "tech") {
            """<span class="quote">&gt;green</span><br><a onclick="highlightReply('$it', event);" href="/tech/res/$it.html#$it">&gt;&gt;$it</a>"""
        }
        val api = ChanRegistry.forChan(ChanEnum.LAINCHAN)

        val catalog = api.getCatalog("/tech/", context)
        assertEquals(listOf("$op"), catalog.map { it.no })
        // Unlike 4chan, lainchan's thumbnail keeps the file's ".png".
        assertOp(catalog[0], "https://lainchan.org/tech/thumb/$tim.png", "https://lainchan.org/tech/src/$tim.png")
        val posts = api.getThread("/tech/", "$op", context)
        assertOp(posts[0], "https://lainchan.org/tech/thumb/$tim.png", "https://lainchan.org/tech/src/$tim.png")
        // The quote span becomes a ">green" line, and <br> becomes a newline.
        assertEquals(">green\n>>$op (OP)", posts[1].formattedComment.toString())
        assertEquals(setOf(posts[1].no), posts[0].postreplies)
    }
}
