package one.phobos.omnichan.api

/**
 * The companion carries the ChanApi2 settings; media is served from the same host as the site.
 */
class WizardChan {
    companion object : ChanApi2 {
        val maxRetries = 5
        override val baseUrl = "https://wizchan.org"
        override val mediaUrl = "https://wizchan.org"
    }
}
