package one.phobos.omnichan.events

/**
 * Posted when a row of the board list is tapped; position indexes that list.
 */
class BoardSelectedEvent(val position: Int)
