/*
 * Lists the supported chans, each with a display title, site url and favicon drawable.
 */
package one.phobos.omnichan.api

import one.phobos.omnichan.R
import org.jetbrains.anko.AnkoLogger

enum class ChanEnum(val title: String, val url: String, val iconRes: Int) : AnkoLogger {
    FOURCHAN("4chan", "http://4chan.org", R.drawable.favicon_4chan),
    INFINITECHAN("8chan", "http://8ch.net", R.drawable.favicon_8chan),
    FOURTWENTYCHAN("420chan", "http://420chan.org", R.drawable.favicon_420chan),
    LAINCHAN("Lainchan", "http://lainchan.org", R.drawable.favicon_lainchan),
    WIZARDCHAN("Wizardchan", "http://wizchan.org", R.drawable.favicon_wizardchan);

    companion object : AnkoLogger {
        /**
         * Matches exact, case-sensitive titles; any other string, such as "lainchan", falls back
         * to FOURCHAN, so it never throws.
         */
        fun fromName(chan: String): ChanEnum {
            return when (chan) {
                "4chan" -> FOURCHAN
                "8chan" -> INFINITECHAN
                "Wizardchan" -> WIZARDCHAN
                "420chan" -> FOURTWENTYCHAN
                "Lainchan" -> LAINCHAN
                else -> FOURCHAN
            }
        }
    }
}
