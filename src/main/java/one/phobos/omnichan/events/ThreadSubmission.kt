package one.phobos.omnichan.events

/**
 * status is the upload percentage (0-100) or 101 when done; a done submission with an error failed.
 */
class ThreadSubmission(
		val status: Int,
		val threadId: String? = null,
		val error: String? = null,
		val password: String? = null
)
