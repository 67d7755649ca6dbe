package one.phobos.omnichan.events

/**
 * Empty threadId and err by default; callers read whichever fields the outcome filled.
 */
class ThreadSubmission(
		val chanId: Int,
		val threadId: String = "",
		val err: String = "",
		val password: String = ""
)
