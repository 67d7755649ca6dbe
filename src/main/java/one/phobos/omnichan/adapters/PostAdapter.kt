/*
 * Turns a list of posts into card views for a list widget and builds a gallery list of photo
 * entries that the photo pager receives. The init block walks the posts once and fills photoInfos,
 * putting an ad entry in when ads are on. getView then inflates a new card for each call, fills in
 * its text, badges, thumbnail, poster id and flag, and wires taps to EventBus events or to
 * ViewPagerActivity. One post number can be highlighted in two ways: when highlighted is true, the
 * whole card gets a new background; otherwise only quote links that point to that number are
 * recoloured.
 */
package one.phobos.omnichan.adapters

import android.content.Context
import android.preference.PreferenceManager
import android.support.v7.widget.CardView
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.list_item_post.view.*

import one.phobos.omnichan.R
import one.phobos.omnichan.activities.ViewPagerActivity
import one.phobos.omnichan.events.PostLinkClickEvent
import one.phobos.omnichan.events.PostNumberEvent
import one.phobos.omnichan.models.PhotoInfo
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.models.QuoteLink

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.info
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * threadInfo is read at indices 0 to 3 as site, board, thread id and thread name, so a thumbnail
 * tap needs at least four elements.
 */
class PostAdapter(replies: List<Post>, showAds: Boolean, highlightNum: String, highlighted: Boolean, threadInfo: Array<String>) : BaseAdapter(), AnkoLogger {
    private val posts: List<Post> = replies
    private val highlightNumber: String = highlightNum
    private val highlighted: Boolean = highlighted
    val threadInfo: Array<String> = threadInfo
    
    var photoInfos = listOf<PhotoInfo>()
        private set
    
    init {
        var photoIndex = 0
        val infos = ArrayList<PhotoInfo>()
        
        for ((index, post) in posts.withIndex()) {
            // todo: maybe dont add ad if nothing next to it (only non-img posts after)
            
            if (showAds && photoIndex % 10 == 0 && photoIndex != 0) {
                // The ad check runs once at the start of each post, and photoIndex counts ads as
                // well as photos. After ten photos, photoIndex is 10, so an ad takes slot 10 and
                // photoIndex becomes 11. If a post's extra files carry the count past a multiple
                // of ten, no ad is added for that multiple.
                infos.add(PhotoInfo.AD_INFO())
                photoIndex++
            }
            
            // Only posts with a non-empty thumbnail_string add entries. Each entry, extras
            // included, records the post's index in posts.
            if (post.thumbnail_string != "") {
                infos.add(PhotoInfo(post, index))
                photoIndex++
                
                //Add extra images
                if (post.extra_files.orEmpty().isNotEmpty()) { //Check if there are more images to add
                    for (extraImage in post.extra_files.orEmpty()) {
                        infos.add(PhotoInfo(extraImage, index))
                        photoIndex++
                    }
                }
            }
        }
        
        photoInfos = infos
    }
    
    override fun getItem(position: Int): Any = getPost(position)
    fun getPost(position: Int): Post = posts[position]
    
    override fun getCount(): Int = posts.size
 
    /**
     * The id is post.no converted with toLong, so a post number that is not numeric throws here.
     */
    override fun getItemId(position: Int): Long = getPost(position).no.toLong()
    
    fun setViewVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
    
    /**
     * Inverts red and blue, keeps green, and scales all three by 0.65, keeping alpha. For example,
     * opaque red (255, 0, 0) becomes (0, 0, 166).
     */
    fun tintColor(color: Int): Int {
        val alpha = Color.alpha(color)
        val red = Math.round((255 - Color.red(color)) * 0.65f)
        val green = Math.round((Color.green(color)) * 0.65f)
        val blue = Math.round((255 - Color.blue(color)) * 0.65f)
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255))
    }
    
    /**
     * For every QuoteLink span whose value, as a string, equals highlightNumber, a new
     * ForegroundColorSpan is added over the same range using the tinted version of the first
     * colour span already there. A matching link with no ForegroundColorSpan makes first() throw.
     */
    fun highlightQuoteLinks(span: SpannableString) {
        val quoteLinks = span.getSpans(0, span.length, QuoteLink::class.java)
        
        for (quoteLink in quoteLinks) {
            val start = span.getSpanStart(quoteLink)
            val end = span.getSpanEnd(quoteLink)
            
            if ("${quoteLink.value}" == highlightNumber) {
                val foregroundSpans = span.getSpans(start, end, ForegroundColorSpan::class.java)
                val foregroundSpan = foregroundSpans.first()
                val color = tintColor(foregroundSpan.getForegroundColor())
                span.setSpan(ForegroundColorSpan(color), start, end, 0)
            }
        }
    }
 
    /**
     * convertView is ignored, so a new card is inflated on every call, with no parent attached.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val post = posts[position]
        
        val context = parent!!.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater //todo: cache
        val postView = inflater.inflate(R.layout.list_item_post, null)
        
        val view = postView as CardView
        
        info("${post.no}  --- ${highlightNumber}")
        // Whole-card highlight uses the theme's colorControlHighlight as the background, falling
        // back to black if the attribute is missing.
        if (highlighted && post.no == highlightNumber) {
            val context = view.getContext()
            val a = context.getTheme().obtainStyledAttributes(intArrayOf(R.attr.colorControlHighlight))
            val highlightColour = a.getColor(0, Color.BLACK)
            a.recycle()
            view.setCardBackgroundColor(highlightColour)
            info("Highlighted!")
        }
        
        view.setRadius(0f)
        
        val imageButton = view.imageButton
        setViewVisible(imageButton, false)
        
        view.post_text.setText(post.formattedComment)
        view.post_text.setMovementMethod(LinkMovementMethod.getInstance())
        
        //a tap on the text that is not a selection reports the post number
        view.post_text.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // A selection of -1 at both ends means no text is selected, so a plain tap reports
                // the post number and a tap during selection does not.
                if (view.post_text.selectionStart == -1 && view.post_text.selectionEnd == -1) {
                    EventBus.getDefault().post(PostNumberEvent(post.no))
                }
            }
        })
        
        view.subject.setText(post.subject)
        setViewVisible(view.subject, post.subject != "")
        
        setViewVisible(view.pinned, post.sticky == 1)
        setViewVisible(view.closed, post.closed == 1)
        
        val thumbnailImageView = view.thumbnail
        setViewVisible(thumbnailImageView, post.tim.length > 0)
        
        if (post.postreplies.isNotEmpty()) {
            val repliesButton = view.replies
            setViewVisible(repliesButton, true)
            val replies = post.postreplies.size
            // Picks the singular string for exactly one reply and the plural string for any other
            // count.
            val repliesText = if (replies == 1) R.string.num_replies else R.string.num_replies_plural
            repliesButton.text = "${replies} ${view.context.getString(repliesText)}"
            
            repliesButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // The reply event carries the whole post, with no link value.
                    EventBus.getDefault().post(PostLinkClickEvent(null, PostLinkClickEvent.TYPE_REPLY, post = post))
                }
            })
        } else {
            val repliesButton = view.replies
            setViewVisible(repliesButton, false)
        }
        
        if (post.tim.isNotEmpty()) { // if has image
            // The view is sized at 64 dp, while the Glide request below decodes at 64 by 64
            // pixels.
            thumbnailImageView.layoutParams.height = view.context.dip(64)
            thumbnailImageView.layoutParams.width = view.context.dip(64)
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // When the sfw_mode_preference setting is on, a fixed hidden-image drawable is shown
            // instead of the thumbnail.
            val sfwMode = preferences.getBoolean("sfw_mode_preference", false)
            if (sfwMode) {
                Glide.with(view.context).load(R.drawable.image_hidden).into(thumbnailImageView)
            } else {
                Glide.with(context).asBitmap()
                        .apply(RequestOptions.noAnimation().override(64, 64).format(DecodeFormat.PREFER_ARGB_8888))
                        .load(post.thumbnail_string)
                        .into(thumbnailImageView)
            }
        }
        
        view.no.setText(post.no)
        view.name.setText(post.name)
        
        if (post.id == "") {
            view.poster_id.visibility = View.GONE
        } else {
            view.poster_id.visibility = View.VISIBLE
            view.poster_id.text = post.id
            
            // id_color gives the background as first and the text colour as second.
            val idColor = post.id_color
            // The text colour comes from the second value of id_color and the background from the
            // first.
            view.poster_id.textColor = idColor.second
            view.poster_id.backgroundColor = idColor.first
        }
        
        val hasCountry = (post.country != "" || post.troll_country != "")
        setViewVisible(view.country, hasCountry)
        
        if (hasCountry) {
            try {
                // The flag drawable is found by reflection on R.drawable, by a field named "_"
                // plus the lowercased country code, or "_troll_" plus the troll country. A missing
                // field throws, the empty catch swallows it, and the icon is left as the layout
                // set it.
                val field = if (post.country != "") {
                    R.drawable::class.java.getField("_" + post.country.lowercase())
                } else {
                    R.drawable::class.java.getField("_troll_" + post.troll_country.lowercase())
                }
                val resourceId = field.getInt(null)
                view.country.imageResource = resourceId
            } catch (e: Exception) {}
        }
        
        view.onClick {
            // A tap on the card reports the post number, just like a plain tap on the text.
            EventBus.getDefault().post(PostNumberEvent(post.no))
        }
        
        thumbnailImageView.onClick {
            // The full photoInfos list is passed along with this post's thumbnail_string as the
            // filename, together with the four threadInfo values.
            view.context.startActivity<ViewPagerActivity>("photoInfo" to photoInfos, "filename" to post.thumbnail_string, "isCatalog" to false, "site" to threadInfo[0], "board" to threadInfo[1], "threadID" to threadInfo[2], "threadName" to threadInfo[3])
        }
        
        // Quote links are recoloured only when the whole-card highlight mode is off. The cast
        // assumes the TextView holds its text as a SpannableString.
        if (!highlighted) {
            highlightQuoteLinks(view.post_text.text as SpannableString)
        }
        
        return view
    }
}
