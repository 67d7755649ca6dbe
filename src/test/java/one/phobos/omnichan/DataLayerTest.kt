// The data layer as the screens use it -- PostParser formatting posts, AppDatabase keeping what the
// screens save. Hidden strings of AppDatabase stay; the bookmark and filter tests show their outcome.
package one.phobos.omnichan

import android.database.sqlite.SQLiteException
import android.graphics.Color
import android.text.style.ForegroundColorSpan
import one.phobos.omnichan.ChanTestData.context
import one.phobos.omnichan.ChanTestData.spans
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.api.FourChanConfig
import one.phobos.omnichan.databases.AppDatabase
import one.phobos.omnichan.models.BookmarkPost
import one.phobos.omnichan.models.ChanBoardListItem
import one.phobos.omnichan.models.Filter
import one.phobos.omnichan.models.FourChanPost
import one.phobos.omnichan.models.PhotoInfo
import one.phobos.omnichan.models.PostParser
import one.phobos.omnichan.models.QuoteLink
import one.phobos.omnichan.models.SpoilerLink
import one.phobos.omnichan.models.ThreadLink
import one.phobos.omnichan.models.WebLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The tests call AppDatabase directly, with no screen in between; the comments on some tests name
 * the screen whose calls they copy.
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        // freshDatabase closes the instance held so far, so the previous test's database is never
        // reused; anything still holding an older reference would have a closed database.
        db = ChanTestData.freshDatabase()
    }

    @Test
    fun parserFormatsCommentsLinksRepliesAndOwnPosts() {
        // Each derived field has its input here: tim and ext for the image links, fsize, w and h
        // for fileInfo, spoiler for the spoiler thumbnail, trip for the name and id for the id
        // colour.
        val op = FourChanPost(no = "100", resto = "0", subject = "Tea &amp; cake", comment = "Hello <s>hidden</s>",
            tim = "1500000000000", ext = ".png", filename = "cat", fsize = 1536000, w = 800, h = 600,
            trip = "!Tr1p", id = "abcd1234", spoiler = 1)
        // The reply carries one of each kind of markup: a quote of the OP, a greentext line, a
        // link into another board's thread and a bare web address.
        val reply = FourChanPost(no = "101", resto = "100", id = "AAAAAAAA", comment =
            """<a href="#p100" class="quotelink">&gt;&gt;100</a><br><span class="quote">&gt;so true</span><br>""" +
            """<a href="/g/thread/555#p556" class="quotelink">&gt;&gt;&gt;/g/556</a> see https://example.com""")
        // Quotes the reply, which addUserPost below marks as the user's own, so its quote text
        // gains " (You)".
        val last = FourChanPost(no = "102", resto = "100", comment = """<a href="#p101" class="quotelink">&gt;&gt;101</a>""")
        // Must run before parse, which checks each post against the saved user posts of thread
        // 100.
        db.addUserPost("4chan", "/g/", "100", "101", "pw")

        // parse writes its results into the same post objects, so the assertions read them back
        // from op, reply and last; the three go in one list so the replies between them get
        // linked.
        PostParser(listOf(op, reply, last), "/g/", FourChanConfig).parse(context)

        assertEquals("Tea & cake", op.subject)
        // With no name given the default is "Anonymous", and the trip follows after a space.
        assertEquals("Anonymous !Tr1p", op.name)
        // 1536000 bytes are shown as 1.5 MB, followed by w x h.
        assertEquals("cat.png (1.5 MB, 800x600)", op.fileInfo)
        // The thumbnail is tim plus "s.jpg" even though ext is ".png"; the full image below is tim
        // plus ext.
        assertEquals("https://i.4cdn.org/g/1500000000000s.jpg", op.thumbnail_string)
        assertEquals("https://i.4cdn.org/g/1500000000000.png", op.image_string)
        assertEquals("https://s.4cdn.org/image/spoiler.png", op.spoiler_thumbnail)
        // Tags are dropped from the text, and the <s> element turns into a SpoilerLink span over
        // exactly "hidden".
        assertEquals("Hello hidden", op.formattedComment.toString())
        assertEquals(listOf("hidden"), op.formattedComment.spans(SpoilerLink::class.java).map { it.first })
        // Each poster id gets a background colour paired with black or white text; the test pins
        // the pair for two ids.
        assertEquals(Pair(Color.rgb(0x4a, 0xfc, 0xab), Color.BLACK), op.id_color)
        assertEquals(Pair(Color.rgb(0x41, 0x3e, 0xf0), Color.WHITE), reply.id_color)

        // Entities are decoded, <br> becomes a newline, the quote of the OP gains " (OP)" and the
        // cross-board link gains " →".
        assertEquals(">>100 (OP)\n>so true\n>>>/g/556 → see https://example.com", reply.formattedComment.toString())
        // single() holds because the cross-board link becomes a ThreadLink, not a QuoteLink.
        val quote = reply.formattedComment.spans(QuoteLink::class.java).single()
        assertEquals(">>100 (OP)", quote.first)
        // value is the quoted post number as a number, and containingPost points back at the post
        // the quote is in.
        assertEquals(100, quote.second.value)
        assertSame(reply, quote.second.containingPost)
        assertTrue(reply.formattedComment.spans(ForegroundColorSpan::class.java).any { it.first == ">so true" })
        val link = reply.formattedComment.spans(ThreadLink::class.java).single()
        // The href "/g/thread/555#p556" splits into board "g", thread "555" and post "556".
        assertEquals(listOf(">>>/g/556 →", "g", "555", "556"), listOf(link.first, link.second.board, link.second.thread, link.second.post))
        // The bare address becomes a WebLink even though no <a> tag wraps it.
        assertEquals(listOf("https://example.com"), reply.formattedComment.spans(WebLink::class.java).map { it.second.value })

        // Replies are linked both ways: 101 quoted 100, so 100 lists 101 and 101 lists 100; 102
        // quoted 101, so 101 lists 102.
        assertEquals(setOf("101"), op.postreplies)
        assertEquals(setOf("100"), reply.repliesTo)
        assertEquals(setOf("102"), reply.postreplies)
        assertEquals("Anonymous (You)", reply.name)
        assertEquals("Anonymous", last.name)
        assertEquals(">>101 (You)", last.formattedComment.toString())
    }

    @Test
    fun boardsComeBackInTheirOrder() {
        // The first argument is the starting position; the loop below gives every board a new one.
        val g = ChanBoardListItem(0, "/g/", "Technology", "4chan")
        val tech = ChanBoardListItem(1, "/tech/", "Technology", "Lainchan")
        val g8 = ChanBoardListItem(2, "/g/", "", "8chan")
        val b = ChanBoardListItem(3, "/b/", "Random", "420chan")
        // Boards saved in a batch and one saved alone land in the same list.
        db.insertBoards(listOf(g, tech, g8))
        db.insertBoard(b)
        // as MainActivity saves a drag: every board gets its index
        listOf(b, g8, tech, g).forEachIndexed { i, it -> db.updateBoardPosition(it, i) }
        // getBoardList comes back by position; the two "/g/" boards on different chans are kept
        // apart, and the empty title leaves a trailing space.
        assertEquals(listOf("0 420chan /b/ Random", "1 8chan /g/ ", "2 Lainchan /tech/ Technology", "3 4chan /g/ Technology"),
            db.getBoardList().map { "${it.position} ${it.chan} ${it.board} ${it.title}" })

        // Only the board with that chan goes; the other "/g/" stays, so a board is found by chan
        // and board together.
        db.deleteBoard(g)
        assertEquals(listOf("420chan /b/", "8chan /g/", "Lainchan /tech/"), db.getBoardList().map { "${it.chan} ${it.board}" })
    }

    @Test
    fun filtersAreKeptAndCleared() {
        // as FilterActivity saves one: no filter type, all chans and boards
        db.saveFilter(Filter("a.b", allBoards = true, action = Filter.ACTION_HIDE, filterType = listOf(), ignoreCase = true, isRegex = false))
        // isRegex true with ignoreCase left at its default; the asserts below show that default
        // matches case.
        db.saveFilter(Filter("^x\\d+$", chans = listOf("4chan", "8chan"), filterType = listOf(0, 1), isRegex = true))
        val filters = db.getFilters()
        assertEquals(listOf("a.b", "^x\\d+$"), filters.map { it.pattern })
        // isRegex false makes the dot literal, so "aXb" misses, while ignoreCase lets "A.B" match.
        assertTrue(filters[0].filterRegex.containsMatchIn("so A.B here"))
        assertFalse(filters[0].filterRegex.containsMatchIn("aXb"))
        // "X42" misses because this regex was saved without ignoreCase.
        assertTrue(filters[1].filterRegex.containsMatchIn("x42") && !filters[1].filterRegex.containsMatchIn("X42"))
        // lists are joined with a hidden "": they come back run together
        assertEquals(listOf("4chan8chan"), filters[1].chans)
        assertEquals(listOf(1), filters[1].filterType)

        // FilterActivity's Clear All: the filter whose types came back changed is no longer found
        db.getFilters().forEach { db.deleteFilter(it) }
        // Only the first filter is deleted; the second stays.
        assertEquals(listOf("^x\\d+$"), db.getFilters().map { it.pattern })
    }

    @Test
    fun userPostsDraftsAndNamesAreKeptPerThread() {
        // A post made from "index" (a new thread) with number 500 counts under thread 500, so the
        // list below holds both 500 and 501.
        db.addUserPost("4chan", "/g/", "index", "500", "pw1")
        db.addUserPost("4chan", "/g/", "500", "501", "pw2")
        // Same board and thread on another chan: left out of the list below.
        db.addUserPost("8chan", "/g/", "500", "900", "pw3")
        assertEquals(listOf("500", "501"), db.getUserPosts("4chan", "/g/", "500"))

        assertNull(db.getSavedName("4chan", "/g/"))
        db.saveName("4chan", "/g/", "anon")
        // The later name replaces the earlier; one name is kept per chan and board.
        db.saveName("4chan", "/g/", "anon2")
        assertEquals("anon2", db.getSavedName("4chan", "/g/"))
        assertNull(db.getSavedName("8chan", "/g/"))

        // Drafts are kept per thread, and the draft for "index" is kept apart from the one for
        // thread 500.
        db.saveReply("4chan", "/g/", "500", "draft")
        db.saveReply("4chan", "/g/", "500", "draft2")
        db.saveReply("4chan", "/g/", "index", "new thread")
        assertEquals("draft2", db.getSavedReply("4chan", "/g/", "500"))
        db.deleteSavedReplies("4chan", "/g/", "500")
        // A thread with no draft gives "", unlike getSavedName, which gives null when nothing is
        // saved.
        assertEquals("", db.getSavedReply("4chan", "/g/", "500"))
        assertEquals("new thread", db.getSavedReply("4chan", "/g/", "index"))
    }

    @Test
    fun photosAreReplacedAndAppended() {
        val a = PhotoInfo("t1", "https://i.4cdn.org/g/1.png", "one", 0)
        val b = PhotoInfo("t2", "https://i.4cdn.org/g/2.webm", "two", 1)
        val c = PhotoInfo("t3", "https://i.4cdn.org/g/3.jpg", "three", 0)
        // replacePhotos drops the earlier list, appendPhotos adds to the end: [a, b], then [c],
        // then [c, b].
        db.replacePhotos(listOf(a, b))
        db.replacePhotos(listOf(c))
        db.appendPhotos(listOf(b))
        assertEquals(listOf(c, b), db.getPhotos())
    }

    @Test
    fun hiddenThreadsAndLastPositions() {
        db.hideThread("4chan", "/g/", "100")
        // Hidden threads are kept per chan and board, so the "/v/" thread does not show under
        // "/g/".
        db.hideThread("4chan", "/v/", "200")
        assertEquals(listOf("100"), db.getHiddenThreads("4chan", "/g/"))
        // Clears the hidden threads of every board, not just one.
        db.clearHiddenThreads()
        assertEquals(listOf<String>(), db.getHiddenThreads("4chan", "/g/"))

        // A thread with no saved position gives 0.
        assertEquals(0, db.getThreadLastPosition("4chan", "/g/", "100"))
        db.saveThreadLastPosition("4chan", "/g/", "100", 7)
        // The later save replaces the earlier; the save for thread 101 leaves thread 100 alone.
        db.saveThreadLastPosition("4chan", "/g/", "100", 9)
        db.saveThreadLastPosition("4chan", "/g/", "101", 3)
        assertEquals(9, db.getThreadLastPosition("4chan", "/g/", "100"))
    }

    @Test
    fun bookmarksWithTheBlankKeyColumn() {
        // Added with position 1 before position 0, to show that getBookmarks sorts by position,
        // not by order of adding; an empty photo is accepted.
        db.addBookmark(BookmarkPost(0, 1, "4chan", "/g/", "200", 2L, "second", "c", ByteArray(0)))
        db.addBookmark(BookmarkPost(0, 0, "4chan", "/g/", "100", 1L, "first", "c", byteArrayOf(1, 2)))
        val until = System.currentTimeMillis() + 5000
        // The rows may not be there yet when addBookmark returns, so the test polls the count for
        // up to 5 s.
        while (db.getBookmarkCount() < 2 && System.currentTimeMillis() < until) Thread.sleep(20)
        val bookmarks = db.getBookmarks()
        assertEquals(listOf("first", "second"), bookmarks.map { it.subject })
        // The photo bytes come back as saved.
        assertEquals(listOf<Byte>(1, 2), bookmarks[0].photo.toList())
        // isBookmarked matches chan, board and thread together; the same board and thread on
        // another chan is not bookmarked.
        assertTrue(db.isBookmarked("4chan", "/g/", "200"))
        assertFalse(db.isBookmarked("8chan", "/g/", "200"))

        // where a hidden "" stands for the key: a reorder rewrites every row, a lookup of one of two throws,
        // removing one removes all
        db.updateBookmarkPosition(bookmarks[1], 5)
        assertEquals(listOf(5, 5), db.getBookmarks().map { it.position })
        assertThrows(SQLiteException::class.java) { db.getBookmark(bookmarks[0].id) }
        db.removeBookmarks(ChanEnum.FOURCHAN, "/g/", "100")
        assertEquals(0, db.getBookmarks().size)

        // a thread whose picture can't be fetched is bookmarked without it
        db.addBookmarkFromPost(ChanEnum.FOURCHAN, "/g/", "300", FourChanPost(no = "300", resto = "0", subject = "third",
            thumbnail_string = "https://i.4cdn.org/g/300s.jpg"), context)
        // addBookmarkFromPost completes later, so the wait runs the main looper until the row is
        // counted.
        ChanTestData.until("the bookmark") { db.getBookmarkCount() == 1 }
        // The subject is kept and the photo is empty, 0 bytes.
        assertEquals(listOf("third 0"), db.getBookmarks().map { "${it.subject} ${it.photo.size}" })
    }
}
