/*
 * Feeds a RecyclerView with the posts of one board, either as a catalog of threads or as the posts
 * of one thread followed by a footer row. Posts arrive through addPosts, which also rebuilds a
 * lookup by post number and a flat list of photo entries, with ad entries mixed in on the free
 * flavor. onCreateViewHolder picks a layout from the default shared preferences and stores them in
 * the companion, and the holders read them from there, so a holder can only be built after that
 * assignment. PostHolder turns every tap into a PostLinkClickEvent on the default EventBus, so the
 * adapter itself handles no clicks.
 */
package one.phobos.omnichan.adapters

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.preference.PreferenceManager
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.support.v7.widget.DialogTitle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import one.phobos.omnichan.BuildConfig
import one.phobos.omnichan.R
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.events.PostLinkClickEvent
import one.phobos.omnichan.LinkHelper
import one.phobos.omnichan.models.PhotoInfo
import one.phobos.omnichan.models.Post
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.childrenSequence
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verbose

/**
 * In catalog mode each row is one thread and there is no footer; otherwise the rows are one
 * thread's posts plus a footer. A null showAdsOption counts as allowing ads, because only an
 * explicit false turns them off.
 */
class PostAdapter2(private val catalog: Boolean, _boardString: String, _chan: ChanEnum, showAdsOption: Boolean?): RecyclerView.Adapter<RecyclerView.ViewHolder>(), AnkoLogger {

    private val chan = _chan
    private val board = _boardString
    /**
     * Rows in display order. Only addPosts adds to this list and only clearPosts empties it.
     */
    private val catalogPosts = ArrayList<Post>()
    /**
     * Replaced as a whole by every addPosts call rather than appended to.
     */
    private var photoInfos: List<PhotoInfo> = listOf()
    /**
     * Ads need both the "free" build flavor and an option that is not false. For example, a null
     * option on the free flavor still shows ads.
     */
    private val showAds = BuildConfig.FLAVOR == "free" && (showAdsOption != false)
    /**
     * -1 matches no row, because adapter positions start at 0.
     */
    private var highlightedIndex = -1

    /**
     * Returns the backing list itself. Changes made through it are not reflected in photoInfos or
     * postsById until the next addPosts.
     */
    fun getCatalogPosts() = catalogPosts
    fun getPhotoInfos() = photoInfos

    /**
     * Does not notify the adapter, so the new highlight only shows once the affected rows are
     * bound again. getItemViewType compares positions against this value.
     */
    fun setHighlightedIndex(new: Int) {
        highlightedIndex = new
    }

    companion object {
        /**
         * Assigned on every onCreateViewHolder call, before the holder is constructed.
         * PostHolder's initializers and FooterHolder.bindFooter read it, so no holder may be
         * created outside onCreateViewHolder.
         */
        lateinit var prefs: SharedPreferences
        private const val TYPE_POST = 0
        private const val TYPE_FOOTER = 1
        private const val TYPE_OP = 2
        private const val SPAN_COUNT = 3
        /**
         * Companion state, shared by every adapter and holder. bindPost uses it to choose
         * thumbnail sizes.
         */
        var spoilersRevealed = false
        var extraImagesEnabled = false
        /**
         * Keyed by post number and rebuilt from all held posts by addPosts. A later post with the
         * same number replaces an earlier one.
         */
        private var postsById: Map<String, Post> = mapOf()
    }

    init {
        // Extra image strips are on for every chan except FOURCHAN. Because the flag lives in the
        // companion, the most recently constructed adapter decides it for all holders.
        extraImagesEnabled = chan != ChanEnum.FOURCHAN
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        prefs = PreferenceManager.getDefaultSharedPreferences(parent.context)
        val catalogMode = prefs.getBoolean("catalog_mode", false)
        val cardStyle = prefs.getString("card_style", "Default")
        // Earlier branches win. Catalog mode in a catalog comes first, then Compact, then Big
        // Image (threads only), then the default layout. For example, "Big Image" in a catalog
        // with catalog_mode off falls through to R.layout.post.
        val view = when {
            (catalog && catalogMode) -> LayoutInflater.from(parent.context).inflate(R.layout.post_catalog, parent, false)
            (cardStyle == "Compact") -> LayoutInflater.from(parent.context).inflate(R.layout.post_compact, parent, false)
            (cardStyle == "Big Image" && !catalog) -> LayoutInflater.from(parent.context).inflate(R.layout.post_big, parent, false)
            else -> LayoutInflater.from(parent.context).inflate(R.layout.post, parent, false)
        }
        if (viewType == TYPE_POST) {

            // parent.width is the RecyclerView's current width in pixels. Holders use it as
            // screenWidth to size Big Image thumbnails.
            return (PostHolder(view, catalog, parent.width))
        } else if (viewType == TYPE_OP) {
            // Reads colorCardViewOP from the current theme and falls back to black if the theme
            // lacks it. The TypedArray is recycled right after the colour is read.
            val a = parent.context.theme.obtainStyledAttributes(intArrayOf(R.attr.colorCardViewOP))
            val color = a.getColor(0, Color.BLACK)
            a.recycle()
            view.findViewById<CardView>(R.id.card_view).setCardBackgroundColor(color)
            return PostHolder(view, catalog, parent.width)
        }
        // Footer rows get their own layout, so the card inflated above goes unused for them.
        val footerView = LayoutInflater.from(parent.context).inflate(R.layout.thread_footer, parent, false)
        return (FooterHolder(footerView))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is PostHolder) {
            verbose(holder)
            // Footer rows never reach this line, because they are FooterHolders. That keeps
            // position within catalogPosts.
            holder.bindPost(catalogPosts[position])
        } else {
            holder as FooterHolder
            // The footer describes the thread, whose counts the opening post carries. It is never
            // bound with an empty list, because getItemCount returns 0 then.
            holder.bindFooter(catalogPosts.first())
        }
    }

    /**
     * A thread gets one extra row for its footer, except when empty, where it shows nothing at
     * all. For example, 5 posts give 6 rows with the footer at position 5.
     */
    override fun getItemCount(): Int {
        if (catalog) {
            return catalogPosts.size
        } else {
            if (catalogPosts.size == 0) {
                return 0
            } else {
                return catalogPosts.size + 1
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            (position == itemCount - 1 && position > 0 && !catalog) -> {
                TYPE_FOOTER
            }
            (position == highlightedIndex) -> {
                TYPE_OP
            }
            else -> TYPE_POST
        }
    }

    /**
     * photoInfos and postsById are left as they are here; the next addPosts call rebuilds both.
     */
    fun clearPosts() {
        catalogPosts.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends the new posts, then rebuilds the map and the photo list from every held post, not
     * just the new ones. skipNotify lets a caller add several batches and refresh once itself.
     */
    fun addPosts(posts: ArrayList<Post>, skipNotify: Boolean = false) {
        catalogPosts.addAll(posts)
        var postsMap = mutableMapOf<String, Post>()
        var newPhotoInfos = mutableListOf<PhotoInfo>()
        var photoCount = 0
        catalogPosts.forEachIndexed { index, post ->
            postsMap[post.no] = post
            // The ad check runs once per post, before its main photo, and the ad itself counts
            // toward photoCount. Example: after 10 photos the count is 10, so an ad is inserted
            // and the count becomes 11. Example where extra files skip an ad: at a count of 9, a
            // post with a main photo and 2 extras brings the count to 12, so no ad goes in at 10.
            if (showAds && (photoCount % 10 == 0) && photoCount != 0) {
                newPhotoInfos.add(PhotoInfo.AD_INFO())
                photoCount++
            }
            // A post without a thumbnail adds no photo entry, and its extra files are skipped as
            // well.
            if (post.thumbnail_string != ""){
                // index is the post's position in catalogPosts, which ties each photo entry back
                // to its row.
                newPhotoInfos.add(PhotoInfo(post, index))
                photoCount++

                if (post.extra_files?.isNotEmpty() == true) {
                    // Each extra file becomes an entry with the same row index, and apply counts
                    // it toward the ad spacing.
                    post.extra_files?.mapTo(newPhotoInfos) { PhotoInfo(it, index).apply { photoCount++ } }
                }
            }
        }
        // Both fields are replaced before any notification, so rebinding views already see the new
        // lists.
        postsById = postsMap
        this.photoInfos = newPhotoInfos
        if (!skipNotify) {
            notifyDataSetChanged()
        }
    }

    /**
     * Shows the thread totals that the opening post carries. It reads the companion prefs, which
     * onCreateViewHolder assigned before creating this holder.
     */
    class FooterHolder(private val footerView: View): RecyclerView.ViewHolder(footerView) {
        fun bindFooter(catalogPost: Post) {
            footerView.findViewById<TextView>(R.id.footerReplies).text = catalogPost.replies.toString()
            footerView.findViewById<TextView>(R.id.footerImages).text = catalogPost.images.toString()
            footerView.findViewById<TextView>(R.id.footerPosters).text = catalogPost.unique_ips.toString()
            // For a closed thread the countdown view is reused as a status line. archived_on > 0
            // tells an archived thread from one that is only closed.
            if (catalogPost.closed == 1) {
                footerView.findViewById<TextView>(R.id.footerCountdown).visibility = View.VISIBLE
                if (catalogPost.archived_on > 0) {
                    footerView.findViewById<TextView>(R.id.footerCountdown).text = footerView.context.getString(R.string.thread_is_archived)
                } else {
                    footerView.findViewById<TextView>(R.id.footerCountdown).text = footerView.context.getString(R.string.thread_is_closed)
                }

            } else {
                // For an open thread the countdown shows only while auto refresh is on, which is
                // the default. Its text is not set here.
                if (!prefs.getBoolean("auto_refresh_enabled", true)) {
                    footerView.findViewById<TextView>(R.id.footerCountdown).visibility = View.GONE
                } else {
                    footerView.findViewById<TextView>(R.id.footerCountdown).visibility = View.VISIBLE
                }
            }

        }
    }

    /**
     * expanded is the adapter's catalog flag. Preference values are read once at construction, so
     * later preference changes only affect holders created afterwards.
     */
    class PostHolder(itemView: View, private val expanded: Boolean, private val screenWidth: Int) : RecyclerView.ViewHolder(itemView), AnkoLogger {
        private val nameText = itemView.findViewById<TextView>(R.id.name)
        val commentText = itemView.findViewById<TextView>(R.id.post_text)
        private val imageThumbnail = itemView.findViewById<ImageView>(R.id.thumbnail)
        private val pinnedIcon = itemView.findViewById<ImageView>(R.id.pinned)
        private val closedIcon = itemView.findViewById<ImageView>(R.id.closed)
        private val flagIcon = itemView.findViewById<ImageView>(R.id.country)
        private val subjectText = itemView.findViewById<TextView>(R.id.subject)
        private val postNumber = itemView.findViewById<TextView>(R.id.no)
        private val repliesButton = itemView.findViewById<Button>(R.id.replies)
        private val imagesButton = itemView.findViewById<Button>(R.id.images)
        private val timeStampText = itemView.findViewById<TextView>(R.id.timeStamp)
        private val cardView = itemView.findViewById<CardView>(R.id.card_view)
        private val cardStyle = prefs.getString("card_style", "Default")
        private var catalogMode = false
        private val hiResThumbnail = prefs.getBoolean("hi_res_thumbnail", false)
        private val showFilename = prefs.getBoolean("show_filename", false)
        private val sfwMode = prefs.getBoolean("sfw_mode_preference", false)
        private val fileInfo = itemView.findViewById<TextView>(R.id.file_info)

        init {
            with(commentText) {
                // Makes the links inside formattedComment respond to taps.
                commentText.movementMethod = LinkMovementMethod.getInstance()
            }


            with(cardView) {
                with(subjectText) {
                    // The subject colour preference defaults to red.
                    textColor = prefs.getInt("subject_color", Color.RED)
                }
                catalogMode = prefs.getBoolean("catalog_mode", false)
                // Catalog rows cap the comment at 10 lines in catalog mode and 15 otherwise,
                // ellipsized at the end, and show the images button.
                if (expanded) {
                    commentText.maxLines = if (catalogMode) 10 else 15
                    commentText.ellipsize = TextUtils.TruncateAt.END
                    with (imagesButton) {
                        visibility = View.VISIBLE
                    }

                    with(commentText) {
                        setOnClickListener {
                            // Only open the post when the click is not part of a text selection
                            if (commentText.selectionStart == -1 && commentText.selectionEnd == -1) {
                                EventBus.getDefault().post(PostLinkClickEvent(itemView))
                            }

                        }
                    }
                }

                // Every event carries the row's view rather than a post, so receivers must work
                // out the post from the view.
                itemView.setOnClickListener { EventBus.getDefault().post(PostLinkClickEvent(itemView)) }
                with(itemView.findViewById<ImageButton>(R.id.imageButton)) {
                    setOnClickListener { EventBus.getDefault().post(PostLinkClickEvent(itemView, PostLinkClickEvent.TYPE_LINK)) }
                }
                with(itemView.findViewById<ImageView>(R.id.thumbnail)) {
                    setOnClickListener { EventBus.getDefault().post(PostLinkClickEvent(itemView, PostLinkClickEvent.TYPE_IMAGE)) }
                }
                // Slots 0 to 3 match the order in which bindPost fills the extra_images grid from
                // extra_files. No listeners are attached when the strip is disabled or in catalog
                // mode.
                if (extraImagesEnabled && !catalogMode) {
                    itemView.findViewById<ImageView>(R.id.extraImage1).setOnClickListener {
                        EventBus.getDefault().post(PostLinkClickEvent(itemView, PostLinkClickEvent.TYPE_QUOTE, 0))
                    }
                    itemView.findViewById<ImageView>(R.id.extraImage2).setOnClickListener {
                        EventBus.getDefault().post(PostLinkClickEvent(itemView, PostLinkClickEvent.TYPE_QUOTE, 1))
                    }
                    itemView.findViewById<ImageView>(R.id.extraImage3).setOnClickListener {
                        EventBus.getDefault().post(PostLinkClickEvent(itemView, PostLinkClickEvent.TYPE_QUOTE, 2))
                    }
                    itemView.findViewById<ImageView>(R.id.extraImage4).setOnClickListener {
                        EventBus.getDefault().post(PostLinkClickEvent(itemView, PostLinkClickEvent.TYPE_QUOTE, 3))
                    }
                }
                with(repliesButton) {
                    setOnClickListener { EventBus.getDefault().post(PostLinkClickEvent(itemView, PostLinkClickEvent.TYPE_REPLY)) }
                }

                with(imagesButton) {
                    setOnClickListener { EventBus.getDefault().post(PostLinkClickEvent(itemView)) }
                }

            }

        }


        /**
         * Header details are skipped for expanded rows in catalog mode; the comment, thumbnail,
         * icons, subject and buttons are always bound. Many views are only written when their
         * value changes, to avoid needless relayout on recycled rows.
         */
        fun bindPost(catalogPost: Post) {
            with(itemView) {
                if (!catalogMode || !expanded) {
                    if (nameText.text != catalogPost.name) {
                        nameText.text = catalogPost.name
                    }
                    timeStampText.text = catalogPost.timeStamp
                    postNumber.text = catalogPost.no
                    with(findViewById<TextView>(R.id.poster_id)) {
                        val newVisibility = if (catalogPost.id != "") View.VISIBLE else View.GONE
                        if (visibility != newVisibility) {
                            visibility = newVisibility
                        }
                    }
                    if (showFilename && catalogPost.thumbnail_string != "") {
                        with(fileInfo) {
                            visibility = View.VISIBLE
                            text = catalogPost.fileInfo
                        }
                    } else {
                        fileInfo.visibility = View.GONE
                    }
                    if (catalogPost.id != "") {
                        // The pair's first value is the badge background colour and its second
                        // value is the text colour.
                        val idColor = catalogPost.id_color
                        val bg = idColor.first
                        val color = idColor.second
                        findViewById<TextView>(R.id.poster_id).apply {
                            textColor = color
                            text = catalogPost.id
                            // mutate() gives this badge its own drawable state, so recolouring it
                            // does not recolour other views that share the same background
                            // resource.
                            with (this.background.mutate() as GradientDrawable) {
                                setColor(bg)
                                invalidateSelf()
                            }
                        }
                    }
                    with (findViewById<GridLayout>(R.id.extra_images)) {
                        val newVisibility =  if (extraImagesEnabled
                            && (catalogPost.extra_files?.isNotEmpty() == true)) View.VISIBLE else View.GONE
                        if (visibility != newVisibility) {
                            visibility = newVisibility
                        }
                    }
                    if (extraImagesEnabled && (catalogPost.extra_files?.isNotEmpty() == true)) {
                        var i = 0
                        // The grid's children are walked in order, and the i-th child shows the
                        // i-th extra file. For example, with 2 files and 4 slots, the first two
                        // are shown and the last two are set to GONE.
                        findViewById<GridLayout>(R.id.extra_images).childrenSequence().forEach {view ->
                            val builder = Glide.with(itemView.context).asBitmap()
                            val image = catalogPost.extra_files?.getOrNull(i)
                            if (image != null) {
                                // SFW mode swaps every extra thumbnail for the hidden-image
                                // placeholder.
                                val source: Any = if (sfwMode) R.drawable.image_hidden else {
                                    image.thumbnail_string
                                }
                                when {
                                    (cardStyle == "Big Image" && !expanded) -> {
                                        // Four equal squares across the width minus 28dp. Example:
                                        // at 1080px wide and density 3, 28dp is 84px, so each side
                                        // is (1080-84)/4 = 249px.
                                        val dims = (screenWidth - itemView.context.dip(28)) / 4
                                        view.layoutParams.apply {
                                            height = dims
                                            width = dims
                                        }
                                        builder.apply(RequestOptions.noAnimation().override(dims, dims)).load(source).into(view as ImageView)

                                    }
                                    else -> {
                                        // These sizes go to Glide as raw pixel counts, without
                                        // conversion through dip.
                                        val dims = if (cardStyle == "Compact") 48 else 64
                                        builder.apply(RequestOptions.noAnimation().override(dims)).load(source).into(view as ImageView)
                                    }
                                }
                                if (view.visibility != View.VISIBLE) {
                                    view.visibility = View.VISIBLE
                                }
                            } else {
                                if (view.visibility != View.GONE) {
                                    view.visibility = View.GONE
                                }
                            }
                            i++
                        }
                    }
                    with (findViewById<ImageView>(R.id.country)) {
                        val newFlagVisibility = if ((catalogPost.country != "") || (catalogPost.troll_country != "")) View.VISIBLE else View.GONE
                        if (visibility != newFlagVisibility) {
                            visibility = newFlagVisibility
                        }
                    }
                    if ((catalogPost.country != "") || (catalogPost.troll_country != "")) {
                        try {
                            // A failure anywhere in the flag setup is printed, and the flag view
                            // keeps whatever it showed before.
                            var (flagRes, fullFlagRes) = LinkHelper.getFlagResources(catalogPost.country, catalogPost.troll_country)
                            Glide
                                    .with(itemView.context)
                                    .load(flagRes)
                                    .into(flagIcon)
                            // Tapping the flag shows the country name with the full-size flag as dialog icon
                            flagIcon.setOnClickListener {
                                // The listener is set again on every bind, so a tap always refers
                                // to the post bound most recently.
                                context.alert(Appcompat) {
                                    title = catalogPost.country_name
                                }.show().apply {
                                    // The dialog title's parent is the title row. The full-size
                                    // flag is shown in its icon view, and its bottom padding is
                                    // set equal to its top padding.
                                    findViewById<DialogTitle>(R.id.alertTitle)?.parent
                                            .let {
                                                val layout = it as LinearLayout
                                                val icon = layout.findViewById<AppCompatImageView>(android.R.id.icon)
                                                Glide.with(itemView.context).load(fullFlagRes).into(icon)
                                                icon.visibility = View.VISIBLE
                                                layout.setPadding(layout.paddingLeft, layout.paddingTop, layout.paddingRight, layout.paddingTop)
                                            }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // The comment is set in every mode, including the catalog rows that skip the
                // header.
                commentText.text = catalogPost.formattedComment
                if (catalogPost.thumbnail_string != "") {
                    with(imageThumbnail) {
                        if (visibility != View.VISIBLE) {
                            visibility = View.VISIBLE
                        }
                    }
                    // With hi-res enabled, the full image is loaded while customThumb shows the
                    // regular thumbnail as a preview until it arrives.
                    val loadString = if (hiResThumbnail) catalogPost.image_string else catalogPost.thumbnail_string


                    val customThumb: RequestBuilder<Bitmap>? = when (hiResThumbnail) {
                        true -> Glide.with(itemView.context).asBitmap().load(catalogPost.thumbnail_string)
                        false -> null
                    }
                    val glideBuilder = Glide
                            .with(itemView.context)
                            .asBitmap()
                            .let { builder ->
                                customThumb?.let {builder.thumbnail(it)}
                                        ?: builder
                            }
                    // Yields a (height, width) pair in pixels, where a width of 0 means no width
                    // was chosen. Big Image example: screenWidth 1080, dip(27) = 81 at density 3,
                    // and a thumbnail of 125 high by 250 wide give a height of 999 * 0.5 = 499px.
                    val (height, width) = when {
                        ((cardStyle == "Big Image") && (!expanded)) -> {
                            val height = ((screenWidth - itemView.context.dip(27)) * (catalogPost.tn_h.toDouble()/catalogPost.tn_w)).toInt()
                            height to 0
                        }
                        ((cardStyle == "Compact")) -> {
                            val dimen = itemView.context.dip(64)
                            dimen to dimen
                        }
                        ((catalogPost.spoiler_thumbnail == "") && (!spoilersRevealed) && (!catalogMode)) -> {
                            when {
                                (catalogPost.tn_h > (catalogPost.tn_w*2)) -> {
                                    itemView.context.dip(256) to itemView.context.dip(128)
                                }
                                ((catalogPost.tn_h*2) < catalogPost.tn_w) -> {
                                    itemView.context.dip(64) to itemView.context.dip(128)
                                }
                                else -> {
                                    itemView.context.dip((128*(catalogPost.tn_h.toDouble()/catalogPost.tn_w)).toInt()) to 0
                                }
                            }
                        }
                        else -> {
                            val dimen = itemView.context.dip(128)
                            dimen to dimen
                    }
                }

                    // The height is always applied to the layout params.
                    with(imageThumbnail.layoutParams) {
                        this.height = height
                    }
                    // The width only goes onto the layout in these cases. In the unspoilered
                    // default branch it is left off the layout but still reaches the Glide
                    // override below.
                    if ((spoilersRevealed || catalogMode || cardStyle == "Compact" || catalogPost.spoiler_thumbnail != "")) {
                        with(imageThumbnail.layoutParams) {
                            this.width = width
                        }
                    }
                    when {
                        (sfwMode) -> {
                            Glide.with(itemView.context).load(R.drawable.image_hidden).into(imageThumbnail)
                        }
                        (catalogPost.spoiler_thumbnail != "") -> {
                            Glide.with(itemView.context)
                                    .load(catalogPost.spoiler_thumbnail)
                                    .into(imageThumbnail)

                        }
                        else -> {
                            when {
                                (spoilersRevealed || (cardStyle=="Compact") || ((catalogPost.tn_h > (catalogPost.tn_w*2)) || ((catalogPost.tn_h*2) < catalogPost.tn_w))) -> {
                                    glideBuilder.apply(RequestOptions.noAnimation().override(width, height)).load(loadString).into(imageThumbnail)

                                }
                                else -> glideBuilder.load(loadString).into(imageThumbnail)
                            }
                        }
                    }
                } else {
                    with(imageThumbnail) {
                        if (visibility != View.GONE) {
                            visibility = View.GONE
                        }
                    }
                }
                with(pinnedIcon) {
                    // The pinned and closed icons follow flags where only the value 1 counts as
                    // set.
                    val newVisibility = if (catalogPost.sticky == 1) View.VISIBLE else View.GONE
                    if (visibility != newVisibility) {
                        visibility = newVisibility
                    }
                }

                with(closedIcon) {
                    val newVisibility = if (catalogPost.closed == 1) View.VISIBLE else View.GONE
                    if (visibility != newVisibility) {
                        visibility = newVisibility
                    }
                }

                with(subjectText) {
                    if (catalogPost.subject != "") {
                        text = catalogPost.subject
                        if (visibility != View.VISIBLE) {
                            visibility = View.VISIBLE
                        }
                    } else {
                        if (visibility != View.GONE) {
                            visibility = View.GONE
                        }
                    }
                }
                when {
                    (expanded) -> {
                        with(repliesButton) {
                            text = if (catalogMode) {
                                "${catalogPost.replies} ${context.getString(R.string.num_replies_first_letter)}"
                            } else {
                                if (catalogPost.replies == 1) "${catalogPost.replies} ${context.getString(R.string.num_replies)}"
                                else
                                    "${catalogPost.replies} ${context.getString(R.string.num_replies_plural)}"
                            }
                        }
                        val numImages: Int = when {
                            (catalogPost.images >= catalogPost.omitted_images) -> catalogPost.images
                            else -> catalogPost.omitted_images
                        }
                        with (imagesButton) {
                            text = if (catalogMode) {
                                "$numImages ${context.getString(R.string.num_images_first_letter)}"
                            } else {
                                if (numImages == 1) "$numImages ${context.getString(R.string.num_images)}"
                                else
                                    "$numImages ${context.getString(R.string.num_images_plural)}"
                            }
                        }
                    }
                    (catalogPost.postreplies.isNotEmpty()) -> {
                        with(repliesButton) {
                            if (visibility != View.VISIBLE) {
                                visibility = View.VISIBLE
                            }
                            text = when {
                                (catalogPost.postreplies.size == 1) -> "${catalogPost.postreplies.size} ${context.getString(R.string.num_replies)}"
                                else -> "${catalogPost.postreplies.size} ${context.getString(R.string.num_replies_plural)}"
                            }
                        }
                    }
                    else -> {
                        with(repliesButton) {
                            if (visibility != View.GONE) {
                                visibility = View.GONE
                            }
                        }
                    }
                }

            }
        }


    }
}
