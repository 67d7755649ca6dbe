package one.phobos.omnichan.api

/**
 * The companion carries the EightChanCompatApi settings; media is served from the same host as the site.
 */
class WizardChan {
    companion object : EightChanCompatApi {
        val maxRetries = 5
        override val baseUrl = "https://wizchan.org"
        override val mediaUrl = "https://wizchan.org"
    }
}
