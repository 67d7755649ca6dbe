/*
 * Exposes the site and media base URLs, a fixed limit and a URL check through a companion object,
 * so callers use them without creating an instance.
 */
package one.phobos.omnichan.api

import org.jetbrains.anko.AnkoLogger

class EightChanApi {
    companion object EightChanApiImpl : EightChanCompatApi, AnkoLogger {
        private val URL_PATTERN: Regex = "".toRegex()
        private val DEFAULT_LIMIT = 5

        override val baseUrl = "https://8ch.net"
        override val mediaUrl = "https://media.8ch.net"

        /**
         * Has no backing field; each read returns DEFAULT_LIMIT.
         */
        val limit: Int
            get() {
                return DEFAULT_LIMIT
            }

        fun isUrlAllowed(url: String, board: String): Boolean {
            return if (url.contains("")) {
                false
            } else {
                !URL_PATTERN.containsMatchIn(url)
            }
        }


    }
}
