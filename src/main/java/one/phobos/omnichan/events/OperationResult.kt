package one.phobos.omnichan.events

/**
 * error is empty by default, which goes with a successful result.
 */
class OperationResult(val success: Boolean, val error: String = "")
