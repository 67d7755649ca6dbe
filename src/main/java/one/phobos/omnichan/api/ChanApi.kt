package one.phobos.omnichan.api

import android.content.Context
import android.net.Uri
import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.models.NewPost
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.models.PostImageData

/**
 * What the screens ask of a chan: posts, boards, URLs, posting and deleting. Load failures are
 * posted as ApiErrorEvent, post results as ThreadSubmission or OperationResult.
 */
interface ChanApi {
    /**
     * The EightChan implementation blocks on the network, so callers stay off the main thread. An
     * empty list may mean a failure that was already posted as ApiErrorEvent.
     */
    fun getCatalog(board: String, context: Context): List<Post>
    fun getThread(board: String, thread: String, context: Context): List<Post>
    fun getBoardTitle(board: String): String?
    fun getBoards(): List<ChanBoard>?
    fun getThumbnailUrl(board: String, post: PostImageData): String
    fun getImageUrl(board: String, post: PostImageData): String
    fun getSpoilerImageUrl(board: String, index: Int): String
    /**
     * A null post, or one equal to the thread, gives the bare thread URL.
     */
    fun getThreadUrl(board: String, thread: String, post: String?): String
    fun getReportUrl(board: String, thread: String): Uri
    /**
     * Returns nothing. The outcome arrives as ThreadSubmission events: progress 0 to 100, then 101
     * when finished.
     */
    fun submitPost(postData: NewPost, pass: String, captcha: String, images: List<ImageData>?, isFirstPost: Boolean, extraFields: List<Pair<String, String>>?)
    fun deletePost(board: String, thread: String, post: String, password: String)
}
