package one.phobos.omnichan.events

/**
 * Posted when loading from a chan API fails: -1 for an unknown host, else the HTTP status code.
 */
class ApiErrorEvent(val code: Int)
