/*
 * Carries a post number as a string to event subscribers.
 */
package one.phobos.omnichan.events

class PostNumberEvent(val postNum: String)
