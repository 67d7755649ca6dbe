/*
 * Turns raw posts from a chan API into display-ready fields: it decodes subjects, builds file info
 * and image URLs, marks the user's own posts, and converts each comment's HTML into a styled
 * CharSequence of Android spans. `parse` is the entry point. It loads the user's posts,
 * preferences and spoiler colour, then runs `parseComment` on every post. `parseComment` walks the
 * top-level jsoup nodes through `parseNode`, which hands anchors to `parseAnchor` and plain text
 * to `detectLinks`. Quote and thread links also write reply links into the shared `posts` list, so
 * one post's parsing updates the post it quotes.
 */
package one.phobos.omnichan.models

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.preference.PreferenceManager
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan

import java.text.DecimalFormat
import java.util.EnumSet

import kotlin.math.log10
import kotlin.math.pow

import one.phobos.omnichan.R
import one.phobos.omnichan.api.ChanApi
import one.phobos.omnichan.api.ChanRegistry
import one.phobos.omnichan.api.EightChanApi
import one.phobos.omnichan.api.EightChanCompatApi
import one.phobos.omnichan.api.SamaChanConfig
import one.phobos.omnichan.databases.getDatabase

import org.jetbrains.anko.AnkoLogger
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.safety.Whitelist
import org.nibor.autolink.LinkExtractor
import org.nibor.autolink.LinkType

class PostParser(var posts: List<Post>, val boardString: String, val chanAPI: ChanApi) :
    AnkoLogger {

    /**
     * True for both 8chan API variants; it selects the 8chan paragraph rewriting, embed handling,
     * strikethrough meaning of `s`, and the `/res/` quote-link format.
     */
    val isEightChan = chanAPI is EightChanApi.EightChanApiImpl || chanAPI is EightChanCompatApi

    /**
     * Fixed at construction from the first post's custom spoiler, or 0 when the list is empty;
     * every spoilered post gets this same URL.
     */
    val spoilerUrl = chanAPI.getSpoilerImageUrl(boardString, posts.firstOrNull()?.custom_spoiler ?: 0)
    lateinit var sharedPrefs: SharedPreferences
    var spoilerColor: Int = 0
    /**
     * Post numbers the database records as the user's in this thread; `userPostInThread` only
     * skips the membership checks when there are none.
     */
    var userPosts = emptyList<String>()
    var userPostInThread = false

    /**
     * Must run before `parseComment` is called directly, because `parseNode` reads `sharedPrefs`,
     * which is lateinit and would throw if unset.
     */
    fun parse(context: Context) {
        val db = context.getDatabase()
        // The thread is keyed by the first post's number, or an empty string when there are no
        // posts.
        userPosts =
            db.getUserPosts(ChanRegistry.nameOf(chanAPI), boardString, posts.firstOrNull()?.no ?: "")
        userPostInThread = userPosts.isNotEmpty()

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The theme's spoiler colour falls back to black when the attribute is missing; the typed
        // array is recycled right after reading.
        val ta = context.theme.obtainStyledAttributes(
            intArrayOf
                (R.attr.colorSpoiler)
        )
        spoilerColor = ta.getColor(0, Color.BLACK)
        ta.recycle()
        val sfwMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sfw_mode_preference", false)
        for (post in posts) {
            // Subjects may carry HTML entities; they are decoded to plain text, with the legacy
            // call kept for releases before N.
            if (post.subject != "") {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    post.subject = Html.fromHtml(post.subject, Html.FROM_HTML_MODE_LEGACY).toString()
                } else {
                    @Suppress("DEPRECATION")
                    post.subject = Html.fromHtml(post.subject).toString()
                }
            }
            // SFW mode forces the spoiler thumbnail onto every post, not only those flagged as
            // spoilers.
            if (post.spoiler == 1 || sfwMode) {
                post.spoiler_thumbnail = spoilerUrl
            }
            if (post.ext != "") {
                // For example, a 1536-byte file named cat.png at 640x480 gives "cat.png (1.5 KB,
                // 640x480)".
                post.fileInfo =
                    "${post.filename}${post.ext} (${getFileSize(post.fsize)}, ${post.w}x${post.h})"
            }
            if (post.trip != "") {
                // The tripcode and the " (You)" marker are appended to `name`, so running `parse`
                // twice on the same posts appends them again.
                post.name += " ${post.trip}"
            }
            if (userPostInThread) {
                if (userPosts.contains(post.no)) {
                    post.name += " (You)"
                }
            }
            parseComment(post)
        }
    }

    /**
     * Fills thumbnail and image fields for 8chan embeds; the cast throws if the post is not an
     * EightChanPost.
     */
    fun parseEmbed(post: Post) {
        post as EightChanPost
        // Relative URLs in the fragment resolve against the 8chan base; `child(0)` requires the
        // embed to have at least one element.
        val embed = Jsoup.parseBodyFragment(post.embed, "https://8ch.net").body()
        val embedClass = embed.child(0).attr("class")
        // an image source is used as is, otherwise the url is taken from the background style
        val img = embed.getElementsByClass("post-image").firstOrNull()?.attr("src")
            ?: embedRegex.find(embed.getElementsByAttributeValueContaining("style", "background-image").lastOrNull()?.attr("style") ?: "")?.groupValues?.lastOrNull()
            ?: ""

        // Embeds have no real dimensions, so a fixed 255x191 thumbnail size is used.
        post.tn_w = 255
        post.tn_h = 191
        if (embedClass == "video-container") {
            val vidId = embed.getElementsByClass("video-container")[0]?.attr("data-video")
            // Protocol-relative sources like "//host/x.jpg" get "http:" prepended.
            post.thumbnail_string = if (img.startsWith("http")) img else "http:$img"
            post.image_string = "https://img.youtube.com/vi/$vidId/0.jpg"
        } else {
            post.thumbnail_string = when {
                img.contains("http://thumbs-cdn.redtube.com") ->
                    img.replace("thumbs-cdn.redtube.com", "ci.rdtcdn.com")
                        .replace("/media/videos/", "/_thumbs/")
                        .replace("/thumbs/", "/")
                // xhcdn thumbnails swap every "/s" for "/640/3"; `replace` changes all occurrences
                // in the URL, not just the first.
                img.contains("xhcdn.com") -> img.replace("/s", "/640/3")
                img.startsWith("/static") -> "https://8ch.net$img"
                else -> img
            }
            val embedsService = embed.getElementsByClass("yt-help").first().text()
            // The service name is the help text before " embed."; with "X embed. more", site is
            // "X", and image_string becomes "embed-X-<first link href>".
            val site =
                embedsService.split(" embed.").first()

            val link =
                embed.select("a")
                    .first().attr("href")
            post.image_string = "embed-$site-$link"
        }
    }

    fun parseComment(post: Post) {

        // Post time is in seconds and is scaled to the milliseconds that DateUtils expects.
        post.timeStamp = DateUtils.getRelativeTimeSpanString(post.time * 1000)

        if (chanAPI is SamaChanConfig.SamaChanApi) { // width and height are swapped for Sama
            // Both the thumbnail pair and the full-size pair are exchanged through temporaries.
            // This runs before the URL builders below, so they see the swapped values.
            val oldH = post.tn_h
            val oldW = post.h
            post.tn_h = post.tn_w
            post.h = post.w
            post.tn_w = oldH
            post.w = oldW
        }

        // A file is expected when `tim` is set, or, off 8chan, when only a filename is present.
        // 8chan additionally gives URLs to each extra file of a multi-image post.
        if (post.tim.isNotEmpty() || (!isEightChan && post.filename.isNotEmpty())) {
            when {
                !isEightChan -> {
                    post.thumbnail_string = chanAPI.getThumbnailUrl(boardString, post)
                    post.image_string = chanAPI.getImageUrl(boardString, post)
                }
                else -> {
                    post.thumbnail_string = chanAPI.getThumbnailUrl(boardString, post)
                    post.image_string = chanAPI.getImageUrl(boardString, post)
                    if (post.multiImage) {
                        post.extra_files?.forEach {
                            it.thumbnail_string = chanAPI.getThumbnailUrl(boardString, it)
                            it.image_string = chanAPI.getImageUrl(boardString, it)
                        }
                    }
                }
            }

        }

        // Word-break tags are dropped so that long words and links stay one text node for link
        // detection.
        var parsed = post.comment.replace("<wbr>", "")
        if (isEightChan) {

            // Embed parsing is skipped for empty embeds and for the site's error text.
            if (post.embed != "" && post.embed != "Embedding error.") {
                parseEmbed(post)
            }

            // This must run before the paragraph rewrite, so that a colon wrapped in em stays
            // plain instead of becoming italic.
            parsed = parsed.replace("<em>:</em>", ":")

            // Each 8chan line paragraph becomes a span plus br. For example, `<p class="body-line
            // ltr quote">&gt;hi</p>` becomes `<span class="quote">&gt;hi</span><br>`, which
            // `parseNode` then colours with quote_color.
            val regex = """<p class="body-line (ltr|rtl|empty) (?:r?quote)?">(.*?)</p>""".toRegex()

            parsed = regex.replace(parsed) {

                val body = it.groupValues.getOrNull(2) ?: ""

                when {
                    body.startsWith("&gt;") -> {
                        """<span class="quote">$body</span><br>"""
                    }
                    body.startsWith("&lt;") -> {
                        """<span class="rquote">$body</span><br>"""
                    }
                    else -> {
                        """$body<br>"""
                    }
                }
            }
        }

        val jsoupDoc = Jsoup.parseBodyFragment(parsed)
        val comment = jsoupDoc.body()
        // Only top-level nodes are visited; nodes mapped to null, such as abbr spans, are dropped
        // before concatenation.
        post.formattedComment = TextUtils.concat(*comment.childNodes().mapNotNull { parseNode(it, post) }.toTypedArray())

        if (post.id != "") {
            // The ID is turned into a background and text colour pair by `toColor`.
            post.id_color = post.id.toColor()
        }
    }

    /**
     * Maps one node to styled text. Elements other than anchors are flattened with `text()`, so
     * any markup nested inside them loses its own styling.
     */
    private fun parseNode(node: Node, post: Post): CharSequence? {

        if (node is TextNode) {
            // Bare text is scanned for URLs so that unlinked addresses become clickable too.
            return detectLinks(node.text(), SpannableString(node.text()))
        }

        return when (node.nodeName()) {
            "br" -> {

                "\n"
            }
            "strong" -> {

                SpannableString((node as Element).text()).apply {
                    stylize(
                        color = sharedPrefs.getInt("text_color", Color.YELLOW),
                        span = StyleSpan(Typeface.BOLD)
                    )
                }
            }
            "em" -> {

                SpannableString((node as Element).text()).apply {
                    stylize(
                        color = sharedPrefs.getInt("text_color", Color.YELLOW),
                        span = StyleSpan(Typeface.ITALIC)
                    )
                }
            }
            "u" -> {

                SpannableString((node as Element).text()).apply {
                    stylize(
                        color = sharedPrefs.getInt("text_color", Color.YELLOW),
                        span = UnderlineSpan()
                    )
                }
            }
            "s" -> { //strikethroughs on 8chan, spoilers on 4chan

                if (!isEightChan) {

                    SpannableString((node as Element).text()).apply {
                        stylize(
                            span = SpoilerLink(spoilerColor)
                        )
                    }
                } else {

                    SpannableString((node as Element).text()).apply {
                        stylize(
                            color = sharedPrefs.getInt("text_color", Color.YELLOW),
                            span = StrikethroughSpan()
                        )
                    }
                }
            }
            "a" -> {

                node as Element
                // When `parseAnchor` finds no usable link pattern, the anchor falls back to its
                // unstyled text.
                parseAnchor(node, post) ?: node.text()
            }
            "span" -> {

                node as Element
                val classes = node.classNames()
                when {
                    classes.contains("quote") -> SpannableString(node.text()).apply {
                        stylize(
                            color = sharedPrefs.getInt("quote_color", Color.YELLOW)
                        )
                    }
                    classes.contains("rquote") -> SpannableString(node.text()).apply {
                        stylize(
                            color = sharedPrefs.getInt("rquote_color", Color.parseColor("#E0727F"))
                        )
                    }
                    classes.contains("heading") -> SpannableString(node.text()).apply {
                        stylize(
                            color = Color.parseColor("#AF0A0F"),
                            span = StyleSpan(Typeface.BOLD)
                        )
                    }
                    classes.contains("detected") -> {

                        // Formatted with %06X this becomes "F8F8F8", so the background is parsed
                        // from "#F8F8F8".
                        val monoColor = 0xF8F8F8
                        SpannableString(node.text()).apply {
                            stylize(
                                color = sharedPrefs.getInt("exposed_color", Color.parseColor("#3060A8")),
                                background = Color.parseColor("#${String.format("%06X", monoColor)}")
                            )
                        }
                    }
                    classes.contains("fortune") -> {

                        // The two leading newlines place fortune text below the comment.
                        val text = SpannableString("\n\n" + node.text())
                        // Spaces are stripped so that "color: #ff0000" matches too. For example,
                        // "ff0000" parses to 0xFF0000 and splits into r=255, g=0, b=0. Values
                        // above 0xFFFFFF are left unstyled.
                        val colorAttr = node.attr("style").replace(" ", "")
                        if (colorAttr.isNotEmpty() && colorAttr.contains(colorRegex)) {
                            val color = colorRegex.find(colorAttr)?.groupValues?.lastOrNull()
                            Integer.parseInt(color, 16).let {
                                if (it in 0..0xFFFFFF) {
                                    text.stylize(color = Color.argb(0xff, it shr 16 and 0xFF, it shr 8 and 0xFF, it and 0xFF), span = StyleSpan(Typeface.BOLD))
                                }
                            }
                        }
                        text
                    }
                    classes.contains("abbr") ->
                        null
                    classes.contains("deadlink") -> {

                        SpannableString(node.text()).apply {
                            stylize(color = sharedPrefs.getInt("reply_color", Color.YELLOW), span = StrikethroughSpan())
                        }
                    }
                    classes.contains("spoiler") -> SpannableString(node.text()).apply {
                        stylize(
                            span = SpoilerLink(spoilerColor)
                        )
                    }
                    else -> SpannableString(node.text())
                }
            }
            "pre" -> {

                // Only code blocks with the prettyprint class keep line structure and get a
                // monospace font; other pre blocks become plain text.
                if ((node as Element).classNames().contains("prettyprint")) {
                    prettyPrintText(node.text()).apply {
                        stylize(span = TypefaceSpan("monospace"))
                    }
                } else {

                    node.text()
                }
            }
            else -> {

                if (node is Element) node.text() else null
            }
        }
    }

    /**
     * Returns a styled link for web URLs, thread links and quote links, or null when the href
     * matches none of the patterns. As a side effect, it records reply relations in `repliesTo`
     * and `postreplies`.
     */
    private fun parseAnchor(node: Element, post: Post): CharSequence? {
        val uri = node.attr("href")

        // Anything that is neither a quotelink nor an 8chan /res/ URL is treated as an external
        // link; the visible text is the label and the href is the target.
        val isWebLink = !node.classNames().contains("quotelink") && !uri.contains("/res/")

        if (isWebLink) {

            val url = node.text()
            return SpannableString(url).apply {
                setSpan(WebLink(url, uri), 0, length, 0)
                stylize(
                    color = sharedPrefs.getInt("url_color", Color.YELLOW),
                    span = UnderlineSpan()
                )
            }

        } else {

            if (uri.contains("/thread/")) {

                // For example, "/g/thread/123#p456" gives board g, thread 123 and post 456.
                threadLinkRegex.find(uri)?.let { match ->
                    val link = ThreadLink(match.groupValues[1], match.groupValues[2], match.groupValues[3])
                    val url = node.text() + " →"

                    // Reply links are recorded only when the list holds a post whose number is
                    // "threadLink".
                    posts.firstOrNull { it.no == "threadLink" }?.let {
                        post.repliesTo.add(match.groupValues[3])
                        it.postreplies.add(post.no)
                    }

                    return SpannableString(url).apply {
                        setSpan(link, 0, length, 0)
                        stylize(
                            color = sharedPrefs.getInt("reply_color", Color.YELLOW),
                            span = UnderlineSpan()
                        )
                    }
                }
            } else {
                // A 4chan href like "#p105" gives id 105. An 8chan href like "/b/res/100.html#105"
                // gives board b, thread 100 and id 105; the last group is always the post id.
                val regex = if (!isEightChan) quoteLinkRegex else eightChanRegex
                regex.find(uri)?.let {

                    val id = it.groupValues.last()
                    // " (OP)" is added when the quoted id equals this post's thread number.
                    val url = if (id != post.resto) node.text() else node.text() + " (OP)"
                    val idInt =
                        Integer.parseInt(id)

                    // The back-reference is added only when the quoted post is in this list;
                    // quotes to posts not in it still get a link.
                    posts.firstOrNull { it.no == id }?.let {
                        post.repliesTo.add(id)
                        it.postreplies.add(post.no)
                    }

                    var urlWithStyle = url

                    if (userPostInThread) {
                        if (userPosts.contains(id)) {
                            urlWithStyle += " (You)"
                        }
                    }

                    // On 8chan, a quote whose thread differs from this post's thread becomes a
                    // cross-thread ThreadLink marked with an arrow; same-thread quotes use
                    // QuoteLink.
                    val span: ClickableSpan = if (isEightChan) {
                        if (it.groupValues.get(2) != post.resto) {
                            urlWithStyle += " →"
                            ThreadLink(it.groupValues[1], it.groupValues[2], it.groupValues[3])
                        } else {
                            QuoteLink(urlWithStyle, idInt, post)
                        }
                    } else {
                        QuoteLink(urlWithStyle, idInt, post)
                    }

                    return SpannableString(urlWithStyle).apply {
                        setSpan(span, 0, length, 0)
                        stylize(
                            color = sharedPrefs.getInt("reply_color", Color.YELLOW),
                            span = UnderlineSpan()
                        )
                    }
                }
            }
        }
        return null
    }

    private fun detectLinks(text: String, spannable: SpannableString): SpannableString {

        LinkExtractor.builder()
            .linkTypes(EnumSet.of(LinkType.URL, LinkType.WWW))
            .build().extractLinks(text).forEach {

                val link = text.substring(it.beginIndex, it.endIndex)
                spannable.setSpan(WebLink(link, link), it.beginIndex, it.endIndex, 0)
                spannable.stylize(color = sharedPrefs.getInt("url_color", Color.YELLOW), start = it.beginIndex, end = it.endIndex)
            }

        return spannable
    }

    companion object : AnkoLogger {
        val colorRegex = """color:#([0-9a-zA-Z]+)""".toRegex()
        val threadLinkRegex = """/(\w+)/thread/(\d+)#p(\d+)""".toRegex()
        val eightChanRegex = """/(\w+)/res/(\d+)\.html#(\d+)""".toRegex()
        val quoteLinkRegex = """#p(\d+)""".toRegex()
        val embedRegex = """.*background-image:url\('(.+)'\).*""".toRegex()

        /**
         * Sets only the relative timestamp, in the same way `parseComment` does.
         */
        fun Post.setTimeStamp() {
            timeStamp = DateUtils.getRelativeTimeSpanString(time * 1000)
        }

        fun getFileSize(size: Int): String {
            // Sizes of zero or less give "0". Otherwise the unit index is floor(log base 1024 of
            // the size); for example, 1536 gives index 1 and 1536/1024 = 1.5, which prints "1.5
            // KB".
            if (size <= 0) return "0"

            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()

            return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
        }

        /**
         * With pretty printing off, jsoup adds no whitespace of its own. A backslash-n marker is
         * appended to br elements and a double one prepended to p elements. Jsoup.clean with
         * Whitelist.none() then removes every tag, leaving text only.
         */
        private fun prettyPrintText(rawText: String): SpannableString {
            if (rawText.isEmpty()) return SpannableString("")
            val doc = Jsoup.parse(rawText)
            doc.outputSettings(Document.OutputSettings().prettyPrint(false))
            doc.select("br").append("\\n")
            doc.select("p").prepend("\\n\\n")
            val str = doc.html()
            val replaced = str.replace("\\\\n", "\n")
            val cleaned = Jsoup.clean(replaced, "", Whitelist.none(), Document.OutputSettings().prettyPrint(false))
            return SpannableString(cleaned)
        }

        /**
         * Each given colour, background and span is applied over [start, end), which defaults to
         * the whole string; arguments left null add no span.
         */
        fun SpannableString.stylize(color: Int? = null, span: Any? = null, start: Int = 0, end: Int = this.length, background: Int? = null) {
            color?.let {
                this.setSpan(ForegroundColorSpan(it), start, end, 0)
            }
            background?.let {
                this.setSpan(BackgroundColorSpan(it), start, end, 0)
            }
            span?.let {
                this.setSpan(it, start, end, 0)
            }
        }

        /**
         * The string hash supplies the top three bytes as red, green and blue. Luma above 125
         * picks black text and otherwise white; for example, r=g=b=200 gives brightness 200, so
         * the text is black.
         */
        fun String.toColor(): Pair<Int, Int> {

            val rgb = this.hashCode()
            val r = rgb shr 24 and 0xFF
            val g = rgb shr 16 and 0xFF
            val b = rgb shr 8 and 0xFF
            val brightness = 0.299f * r + 0.587f * g + 0.114f * b

            val bgColor = Color.rgb(r, g, b)
            val txtColor = if (brightness > 125f) Color.BLACK else Color.WHITE

            return Pair(bgColor, txtColor)
        }
    }

}
