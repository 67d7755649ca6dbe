package one.phobos.omnichan

/**
 * Build settings as a flavoured Android build would generate them; this build is the "free" one.
 */
object BuildConfig {
    /**
     * A compile-time constant, inlined wherever it is read.
     */
    const val FLAVOR = "free"
}
