/*
 * Keeps the app's local state in one SQLite database opened through Anko's managed helper:
 * bookmarks with thumbnails, the user's own posts and their passwords, the board list, hidden
 * threads, filters, gallery photos, saved replies and names, and the last read position per
 * thread. One instance per process comes from getInstance. Every public method wraps its work in
 * use, and the read-then-write methods also run inside transaction so the lookup and the write go
 * together. Row parsers turn result rows back into model objects. Bookmark additions and removals
 * are announced as BookmarkMove events on the default EventBus, and the additions run on an IO
 * coroutine.
 */
package one.phobos.omnichan.databases

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.text.Html
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.events.BookmarkMove
import one.phobos.omnichan.models.BookmarkPost
import one.phobos.omnichan.models.ChanBoardListItem
import one.phobos.omnichan.models.Filter
import one.phobos.omnichan.models.PhotoInfo
import one.phobos.omnichan.models.Post
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.db.*
import org.jetbrains.anko.verbose
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutionException

/**
 * Schema version 14 is passed to the helper; raising it makes existing installs run onUpgrade with
 * their stored version, while fresh installs only run onCreate.
 */
class AppDatabase(ctx: Context): ManagedSQLiteOpenHelper(ctx, "MyDatabase", null, 14), AnkoLogger {
    companion object {
        /**
         * Stays null until the first getInstance call, then holds the one helper for the rest of
         * the process.
         */
        private var instance: AppDatabase? = null

        /**
         * Synchronized so two threads arriving together on the first call cannot each build a
         * helper.
         */
        @Synchronized
        fun getInstance(ctx: Context): AppDatabase {
           if (instance == null) {
               // The application context is kept, so the long-lived singleton never holds on to an
               // activity passed in by a caller.
               instance = AppDatabase(ctx.applicationContext)
           }
            return instance!!
        }
    }

    /**
     * Parameters follow the Filters column order exactly, ten columns, so a column added to the
     * table must be added here in the same place. Integer flags read as true only when equal to 1.
     * filterType is split on commas with empty pieces dropped, so "2,5" gives [2, 5].
     */
    public val filterTable = rowParser { id: Int,
                                          pattern: String,
                                          chans: String,
                                          allChans: Int,
                                          boards: String,
                                          allBoards: Int,
                                          action: Int,
                                          filterType: String,
                                          isRegex: Int,
                                          ignoreCase: Int ->
        Filter(pattern, chans.split(","), allChans == 1, boards.split(","), allBoards == 1, action,
            filterType.split(",").filter { it.isNotEmpty() }.map { it.toInt() }, isRegex == 1, ignoreCase == 1)
    }

    /**
     * The row key is read only to keep the column count aligned; PhotoInfo does not receive it.
     */
    public val photoTable = rowParser { id: Int, thumbnailUrl: String, photoUrl: String, filename: String, galleryPosition: Int ->
        PhotoInfo(thumbnailUrl, photoUrl, filename, galleryPosition)
    }

    /**
     * The row key is skipped here as well; ChanBoardListItem carries position, board, title and
     * chan.
     */
    public val boardListTable = rowParser { id: Int, position: Int, board: String, title: String, chan: String ->
        ChanBoardListItem(position, board, title, chan)
    }

    /**
     * Unlike the other parsers this one passes the row key on as the bookmark id, which
     * updateBookmarkPosition later uses to find the row. A NULL photo column becomes an empty
     * array, so BookmarkPost always gets a non-null array.
     */
    public val bookmarkTable = rowParser {
        id: Int, chan: String, board: String, thread: String, time: Long, subject: String, comment: String,
        photo: ByteArray?, position: Int -> BookmarkPost(id, position, chan, board, thread, time, subject, comment, photo
            ?: ByteArray(0)) }

    /**
     * Builds all nine tables at the current schema in one go; a table added here must also get a
     * matching step in onUpgrade, or upgraded installs will lack it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.createTable("PinnedThreads", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT, "board" to TEXT,
            "thread" to TEXT, "time" to INTEGER, "subject" to TEXT, "comment" to TEXT, "photo" to BLOB, "position" to INTEGER)
        db.createTable("UserPosts", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT, "board" to TEXT,
            "thread" to TEXT, "post" to TEXT, "password" to TEXT)
        db.createTable("ThreadLastPosition", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT, "board" to TEXT,
            "thread" to TEXT, "position" to INTEGER)
        db.createTable("BoardList", true, "" to INTEGER + PRIMARY_KEY, "position" to INTEGER, "board" to TEXT, "title" to TEXT,
            "chan" to TEXT)
        db.createTable("HiddenThreads", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT, "board" to TEXT, "thread" to TEXT)
        db.createTable("Filters", true, "" to INTEGER + PRIMARY_KEY, "pattern" to TEXT, "chans" to TEXT, "allChans" to INTEGER, "boards" to TEXT, "allBoards" to INTEGER, "action" to INTEGER,
                "filterType" to TEXT, "isRegex" to INTEGER, "ignoreCase" to INTEGER)
        db.createTable("PhotoInfo", true, "" to INTEGER + PRIMARY_KEY, "thumbnailUrl" to TEXT, "photoUrl" to TEXT, "filename" to TEXT, "galleryPosition" to INTEGER)
        db.createTable("SavedReplies", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT, "board" to TEXT, "thread" to TEXT, "reply" to TEXT)
        db.createTable("SavedNames", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT, "board" to TEXT, "name" to TEXT)
    }

    /**
     * Each step is guarded by oldVersion < N rather than chained on equality, so a device several
     * versions behind runs every later step in order; from version 7, for example, the steps for
     * 8, 9, 10, 13 and 14 all run. Tables are created with the if-not-exists flag set, so a step
     * finding its table already present does no harm.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3)
            db.createTable("UserPosts", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT, "board" to TEXT,
                "thread" to TEXT, "post" to TEXT, "password" to TEXT)
        if (oldVersion < 4)
            db.createTable("BoardList", true, "" to INTEGER + PRIMARY_KEY, "position" to INTEGER, "board" to TEXT, "title" to TEXT,
                "chan" to TEXT)
        if (oldVersion < 5)
            db.createTable("ThreadLastPosition", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT, "board" to TEXT,
                "thread" to TEXT, "position" to INTEGER)
        if (oldVersion < 8) {
            // The column must exist before the loop below writes into it.
            db.execSQL("ALTER TABLE PinnedThreads ADD COLUMN position INTEGER;")
            // Existing rows are numbered from 0 in descending order of the selected column, so
            // three old bookmarks get positions 0, 1 and 2, and getBookmarks has an order to sort
            // by.
            val bookmarks = db.select("PinnedThreads", "")
                    .orderBy("", SqlOrderDirection.DESC).parseList(intParser)
            var counter = 0
            for (i in bookmarks) {
                db.update("PinnedThreads", "position" to counter)
                        .whereArgs("", "" to i).exec()
                ++counter
            }
        }
        if (oldVersion < 9) {
            // Stored reading positions are discarded at this step rather than converted.
            db.delete("ThreadLastPosition")
            db.createTable("HiddenThreads", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT,
                    "board" to TEXT, "thread" to TEXT)
        }
        if (oldVersion < 10) {
            db.createTable("Filters", true, "" to INTEGER + PRIMARY_KEY, "pattern" to TEXT, "chans" to TEXT, "allChans" to INTEGER, "boards" to TEXT, "allBoards" to INTEGER, "action" to INTEGER,
                    "filterType" to TEXT, "isRegex" to INTEGER, "ignoreCase" to INTEGER)
        }
        verbose("Old version: $oldVersion")
        verbose("New version: $newVersion")
        if (oldVersion < 13) {
            db.createTable("PhotoInfo", true, "" to INTEGER + PRIMARY_KEY, "thumbnailUrl" to TEXT, "photoUrl" to TEXT, "filename" to TEXT, "galleryPosition" to INTEGER)
        }
        if (oldVersion < 14) {
            db.createTable("SavedReplies", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT, "board" to TEXT, "thread" to TEXT, "reply" to TEXT)
            db.createTable("SavedNames", true, "" to INTEGER + PRIMARY_KEY, "chan" to TEXT, "board" to TEXT, "name" to TEXT)
        }
    }

    /**
     * Booleans are written as 1 or 0, the form filterTable reads back as true or false.
     */
    fun saveFilter(filter: Filter) {
        use {
            insert("Filters", "pattern" to filter.pattern, "chans" to filter.chans.joinToString(""), "allChans" to if(filter.allChans) 1 else 0,
                    "boards" to filter.boards.joinToString(""), "allBoards" to if(filter.allBoards) 1 else 0, "action" to filter.action,
                "filterType" to filter.filterType.joinToString(""), "isRegex" to if(filter.isRegex) 1 else 0, "ignoreCase" to if(filter.ignoreCase) 1 else 0)
        }
    }

    fun getFilters(): List<Filter> {
        return use{
            select("Filters").parseList(filterTable)
        }
    }

    /**
     * A row is removed only if every stored column matches this filter encoded the same way
     * saveFilter encodes it; all rows with that exact combination go, duplicates included.
     */
    fun deleteFilter(filter: Filter) {
        use {
            delete("Filters", "pattern = {pattern} AND chans = {chans} AND allChans = {allChans} AND boards = {boards} AND allBoards = {allBoards} AND action = {action} AND filterType = {filterType} AND isRegex = {isRegex} AND ignoreCase = {ignoreCase}",
                    "pattern" to filter.pattern, "chans" to filter.chans.joinToString(""), "allChans" to if(filter.allChans) 1 else 0,
                    "boards" to filter.boards.joinToString(""), "allBoards" to if(filter.allBoards) 1 else 0, "action" to filter.action,
                    "filterType" to filter.filterType.joinToString(""), "isRegex" to if(filter.isRegex) 1 else 0, "ignoreCase" to if(filter.ignoreCase) 1 else 0)
        }
    }

    /**
     * Returns null when no name is stored for this board and chan.
     */
    public fun getSavedName(_chan: String, _board: String): String? {
        return use {
            select("SavedNames", "name")
                    .whereArgs(
                            "(board = {board}) and (chan = {chan})",
                            "board" to _board,
                            "chan" to _chan
                    )
                    .parseOpt(stringParser)
        }
    }

    public fun deleteSavedName(_chan: String, _board: String) {
        use {
            delete("SavedNames", "(board = {board}) and (chan = {chan})",
                        "board" to _board,
                        "chan" to _chan)
        }
    }

    /**
     * Updates the stored name if one exists for this board and chan, otherwise inserts one. The
     * transaction keeps the lookup and the write together, so the pair of steps cannot leave two
     * rows from one call.
     */
    public fun saveName(_chan: String, _board: String, _name: String) {
        use {
            transaction {
                val savedName = select("SavedNames", "name")
                        .whereArgs(
                                "(board = {board}) and (chan = {chan})",
                                "board" to _board,
                                "chan" to _chan
                        )
                        .parseOpt(stringParser)
                if(savedName != null) {
                    update("SavedNames", "name" to _name)
                            .whereArgs(
                                    "(board = {board}) and (chan = {chan})",
                                    "board" to _board,
                                    "chan" to _chan
                            )
                    .exec()
                }
                else {
                    insert("SavedNames", "chan" to _chan, "board" to _board, "name" to _name)
                }
            }
        }
    }

    /**
     * A missing reply comes back as an empty string rather than null, so callers can put it
     * straight into a text field.
     */
    public fun getSavedReply(_chan: String, _board: String, _thread: String): String {
        return use {
            select("SavedReplies", "reply")
                    .whereArgs(
                            "(board = {board}) and (thread = {thread}) and (chan = {chan})",
                            "board" to _board,
                            "thread" to _thread,
                            "chan" to _chan
                    )
                    .parseOpt(stringParser)
        } ?: ""
    }

    public fun deleteSavedReplies(_chan: String, _board: String, _thread: String) {
        use {
            delete("SavedReplies", "(board = {board}) and (thread = {thread}) and (chan = {chan})",
                        "board" to _board,
                        "thread" to _thread,
                        "chan" to _chan)
        }
    }

    /**
     * Same update-or-insert pattern as saveName, but keyed by chan, board and thread, so each
     * thread keeps its own draft.
     */
    public fun saveReply(_chan: String, _board: String, _thread: String, _reply: String) {
        use {
            transaction {
                val savedReply = select("SavedReplies", "reply")
                        .whereArgs(
                                "(board = {board}) and (thread = {thread}) and (chan = {chan})",
                                "board" to _board,
                                "thread" to _thread,
                                "chan" to _chan
                        )
                        .parseOpt(stringParser)
                if(savedReply != null) {
                    update("SavedReplies", "reply" to _reply)
                            .whereArgs(
                                    "(board = {board}) and (chan = {chan}) and (thread = {thread})",
                                    "board" to _board,
                                    "thread" to _thread,
                                    "chan" to _chan
                            ).exec()
                }
                else {
                    insert("SavedReplies", "chan" to _chan, "board" to _board, "thread" to _thread, "reply" to _reply)
                }
            }
        }
    }

    fun getPhotos(): List<PhotoInfo> {
        return use {
            select("PhotoInfo").parseList(photoTable)
        }
    }

    /**
     * The delete and the inserts share one transaction, so the old gallery is either fully
     * replaced or left as it was; an empty list simply clears the table.
     */
    fun replacePhotos(photos: List<PhotoInfo>) {
        use {
            transaction {
                delete("PhotoInfo")
                for (photo in photos) {
                    insert("PhotoInfo",
                            "thumbnailUrl" to photo.thumbnailUrl, "photoUrl" to photo.photoUrl,
                            "filename" to photo.filename, "galleryPosition" to photo.galleryPosition)
                }
            }
        }
    }

    /**
     * Adds rows without removing or checking existing ones, so appending the same photo twice
     * stores it twice.
     */
    fun appendPhotos(photos: List<PhotoInfo>) {
        use {
            transaction {
                for (photo in photos) {
                    insert("PhotoInfo",
                            "thumbnailUrl" to photo.thumbnailUrl, "photoUrl" to photo.photoUrl,
                            "filename" to photo.filename, "galleryPosition" to photo.galleryPosition)
                }
            }
        }
    }

    fun insertBoard(chanBoard: ChanBoardListItem) {
        use {
            insert("BoardList", "position" to chanBoard.position, "board" to chanBoard.board,
                "title" to chanBoard.title, "chan" to chanBoard.chan)
        }
    }

    fun insertBoards(chanBoards: List<ChanBoardListItem>) {
        use {
            for (board in chanBoards) {
                insert("BoardList", "position" to board.position, "board" to board.board,
                        "title" to board.title, "chan" to board.chan)
            }
        }
    }

    /**
     * Matches on board and chan only, so the stored position plays no part, and every duplicate
     * row of that board is removed.
     */
    fun deleteBoard(chanBoard: ChanBoardListItem) {
        use {
            delete("BoardList", "(board = {board}) and (chan = {chan})",
                "board" to chanBoard.board,
                "chan" to chanBoard.chan)
        }
    }

    /**
     * Only this board's row changes; the positions of other boards are left as they are, so the
     * caller must renumber them if the order is to stay gapless.
     */
    fun updateBoardPosition(chanBoard: ChanBoardListItem, newPosition: Int) {
        use {
            update("BoardList", "position" to newPosition)
                .whereArgs("(board = {board}) and (chan = {chan})",
                    "board" to chanBoard.board,
                    "chan" to chanBoard.chan)
                .exec()
        }
    }

    /**
     * Finds the row by the bookmark's id, the row key that bookmarkTable read into it.
     */
    fun updateBookmarkPosition(bookmarkPost: BookmarkPost, newPosition: Int) {
        use {
            update("PinnedThreads", "position" to newPosition)
                .whereArgs("", "" to bookmarkPost.id)
                .exec()
        }
    }

    /**
     * Sorted ascending by position, so the board at position 0 comes first.
     */
    fun getBoardList(): List<ChanBoardListItem> {
        return use {
            select("BoardList")
                .orderBy("position", SqlOrderDirection.ASC)
                .parseList(boardListTable)
        }
    }

    /**
     * Returns an empty string when no password was stored for this post.
     */
    fun getUserPassword(_chan: String, _board: String, _thread: String, _post: String): String {
        return use {
            select("UserPosts", "password")
                    .whereArgs(
                            "(post = {post}) and (board = {board}) " +
                                    "and (thread = {thread}) and (chan = {chan})",
                            "post" to _post,
                            "board" to _board,
                            "thread" to _thread,
                            "chan" to _chan
                    )
                    .parseOpt(stringParser)
        } ?: ""
    }

    /**
     * A post made with thread "index" is filed under its own number as the thread: thread "index"
     * with post "1234" is stored with thread "1234".
     */
    fun addUserPost(chan: String, board: String, thread: String, postNumber: String, password: String) {
        use {
            insert("UserPosts",
                    "chan" to chan,
                    "board" to board,
                    "thread" to if (thread == "index") postNumber else thread,
                    "post" to postNumber,
                    "password" to password)
        }
    }

    /**
     * Update-or-insert of the reading position for one thread, done inside a transaction so the
     * lookup and the write go together.
     */
    fun saveThreadLastPosition(_chan: String, _board: String, _thread: String, position: Int) {
        use {
            transaction {
                val savedPosition = select("ThreadLastPosition", "position")
                    .whereArgs(
                        "(board = {board}) and (thread = {thread}) and (chan = {chan})",
                        "board" to _board,
                        "thread" to _thread,
                        "chan" to _chan
                    )
                    .limit(1)
                    .parseOpt(intParser)
                // A missing row maps to -1 and takes the insert branch; a stored position of -1 or
                // below also takes the insert branch, while 0 and above are updated in place.
                if ((savedPosition ?: -1) > -1) {
                    update("ThreadLastPosition", "position" to position)
                        .whereArgs(
                            "(board = {board}) and (chan = {chan}) and (thread = {thread})",
                            "board" to _board,
                            "thread" to _thread,
                            "chan" to _chan
                        )
                        .exec()
                } else {
                    insert(
                        "ThreadLastPosition",
                        "chan" to _chan,
                        "board" to _board,
                        "thread" to _thread,
                        "position" to position
                    )
                }
            }
        }
    }

    /**
     * Returns 0 when nothing is stored, so a thread never read before opens at the top; limit(1)
     * picks a single row if several match.
     */
    fun getThreadLastPosition(_chan: String, _board: String, _thread: String) : Int {
        return use {
            select("ThreadLastPosition", "position")
                .whereArgs(
                    "(board = {board}) and (thread = {thread}) and (chan = {chan})",
                    "board" to _board,
                    "thread" to _thread,
                    "chan" to _chan
                )
                .limit(1)
                .parseOpt(intParser)
        } ?: 0
    }

    /**
     * Returns the post numbers as strings, in whatever order the table yields them.
     */
    fun getUserPosts(_chan: String, _board: String, _thread: String): List<String> {
        return use {
            select("UserPosts", "post")
                    .whereArgs("(board = {board}) and (thread = {thread}) and (chan = {chan})",
                            "board" to _board,
                            "thread" to _thread,
                            "chan" to _chan)
                    .parseList(stringParser)
        }
    }

    /**
     * Returns the thread numbers hidden on one board of one chan.
     */
    fun getHiddenThreads(_chan: String, _board: String): List<String> {
        return use {
            select("HiddenThreads", "thread")
                    .whereArgs("(board = {board}) and (chan = {chan})",
                            "board" to _board,
                            "chan" to _chan)
                    .parseList(stringParser)
        }
    }

    /**
     * The match is re-checked by comparing the returned thread with the argument; no row yields
     * null, which compares false.
     */
    fun isBookmarked(_chan: String, _board: String, _thread: String): Boolean {
        return use {
            select("PinnedThreads", "thread")
                    .whereArgs("(board = {board}) and (thread = {thread}) and (chan = {chan})",
                            "board" to _board,
                            "thread" to _thread,
                            "chan" to _chan)
                    .limit(1)
                    .parseOpt(stringParser)
        } == _thread
    }

    /**
     * Removes every matching row, so a thread hidden twice is fully unhidden in one call.
     */
    fun unhideThread(_chan: String, _board: String, _thread: String) {
        use {
            delete("HiddenThreads", "(board = {board}) and (thread = {thread})" +
                    " and (chan = {chan})",
                    "board" to _board,
                    "thread" to _thread,
                    "chan" to _chan)
        }
    }

    /**
     * Inserts without checking for an existing row, so hiding the same thread twice stores two
     * rows.
     */
    fun hideThread(chan: String, board: String, thread: String) {
        use {
            insert("HiddenThreads", "chan" to chan, "board" to board, "thread" to thread)
        }
    }

    /**
     * Ordered by the position column, which addBookmarkFromPost, updateBookmarkPosition and the
     * version 8 upgrade maintain.
     */
    fun getBookmarks(): List<BookmarkPost> {
        return use {
            select("PinnedThreads")
                    .orderBy("position", SqlOrderDirection.ASC)
                    .parseList(bookmarkTable)
        }
    }

    /**
     * Returns null when no bookmark has this id.
     */
    fun getBookmark(id: Int): BookmarkPost? {
        return use {
            select("PinnedThreads")
                    .whereArgs("", "" to id)
                    .parseOpt(bookmarkTable)
        }
    }

    /**
     * Returns at once; the insert runs on the IO dispatcher. insert yields the new row id or -1 on
     * failure, and the event carries the new id alongside the given bookmark, posted from that
     * background thread.
     */
    fun addBookmark(bookmark: BookmarkPost) {
        GlobalScope.launch(Dispatchers.IO) {
            val id = use {
                insert("PinnedThreads", "chan" to bookmark.chan, "board" to bookmark.board,
                        "thread" to bookmark.thread, "time" to bookmark.time, "subject" to bookmark.subject,
                        "comment" to bookmark.comment, "photo" to bookmark.photo, "position" to bookmark.position)
            }
            if (id > -1)
                EventBus.getDefault().post(BookmarkMove(BookmarkMove.MODE_REORDER, id.toInt(), bookmark))
        }
    }

    /**
     * Runs on the IO dispatcher because the thumbnail is fetched with a blocking get, which must
     * not happen on the main thread.
     */
    fun addBookmarkFromPost(chan: ChanEnum, board: String, thread: String, op: Post, context: Context) {
        GlobalScope.launch(Dispatchers.IO) {
            val stream = ByteArrayOutputStream()
            // When the post has no thumbnail the stream stays empty, and the bookmark is stored
            // with an empty photo array.
            if (op.thumbnail_string != "")
                try {
                    // The bitmap is compressed to JPEG at quality 100 into the in-memory stream,
                    // whose bytes become the photo BLOB.
                    Glide.with(context).asBitmap().load(op.thumbnail_string).submit().get()
                            .compress(Bitmap.CompressFormat.JPEG, 100, stream)
                } catch (e: ExecutionException) {
                    // The thumbnail couldn't be loaded: the bookmark is kept without a picture.
                }

            // The current count becomes the new position, so with bookmarks at 0, 1 and 2 the new
            // one gets 3 and sorts last. The count is read apart from the insert, not inside a
            // transaction with it.
            val count = getBookmarkCount()
            val id = use {
                // The comment is stored as plain text: HTML markup is stripped through
                // Html.fromHtml before saving.
                insert("PinnedThreads", "chan" to chan.title, "board" to board,
                        "thread" to thread, "time" to op.time, "subject" to op.subject,
                        "comment" to Html.fromHtml(op.comment).toString(), "photo" to stream.toByteArray(), "position" to count)
            }
            if (id > -1)
                // The event carries a BookmarkPost rebuilt from the same values that were
                // inserted, with the new row id as its id.
                EventBus.getDefault().post(BookmarkMove(BookmarkMove.MODE_REORDER, id.toInt(), BookmarkPost(id.toInt(), count, chan.title, board, thread, op.time, op.subject,
                        Html.fromHtml(op.comment).toString(), stream.toByteArray())))
        }
    }

    /**
     * Collects the keys of every matching bookmark, then deletes them one by one, posting a
     * MODE_REMOVE event per deleted key; the positions of the remaining bookmarks are not
     * renumbered.
     */
    fun removeBookmarks(_chan: ChanEnum, _board: String, _thread: String) {
        use {
            val ids = select("PinnedThreads", "")
                    .whereArgs("(board = {board}) and (thread = {thread})" +
                            " and (chan = {chan})",
                            "board" to _board,
                            "thread" to _thread,
                            "chan" to _chan.title).parseList(intParser)
            for (i in ids) {
                delete("PinnedThreads", "", "" to i)
                EventBus.getDefault().post(BookmarkMove(BookmarkMove.MODE_REMOVE, i))
            }
        }
    }

    /**
     * Loads every key and counts the list in memory rather than asking SQLite for a count.
     */
    fun getBookmarkCount(): Int {
        return use {
            select("PinnedThreads", "").parseList(intParser).size
        }
    }

    /**
     * Deletes all bookmarks at once and posts no BookmarkMove events, unlike removeBookmarks.
     */
    fun clearBookmarks(){
        use {
            delete("PinnedThreads")
        }
    }

    /**
     * Deletes every hidden-thread row for all chans and boards.
     */
    fun clearHiddenThreads() {
        use {
            delete("HiddenThreads")
        }
    }
}
