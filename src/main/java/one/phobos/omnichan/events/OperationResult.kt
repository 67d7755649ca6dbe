package one.phobos.omnichan.events

/**
 * err is empty by default, which goes with a successful result.
 */
class OperationResult(val success: Boolean, val err: String = "")
