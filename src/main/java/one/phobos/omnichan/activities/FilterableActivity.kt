package one.phobos.omnichan.activities

/**
 * Screens showing posts; a theme or card style change in the settings sets restartPending, and
 * the next one resumed is recreated with it.
 */
abstract class FilterableActivity : NavDrawerActivity() {

    companion object {
        var restartPending = false
    }

    override fun onResume() {
        super.onResume()
        if (restartPending) {
            // Cleared before recreate, so only the first screen resumed restarts.
            restartPending = false
            recreate()
        }
    }
}
