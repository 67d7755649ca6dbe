/*
 * Wraps a single string for delivery to event subscribers.
 */
package one.phobos.omnichan.events

class TextEvent(val text: String)
