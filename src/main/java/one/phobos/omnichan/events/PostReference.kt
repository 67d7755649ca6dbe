/*
 * Identifies a post by board, thread and post strings.
 */
package one.phobos.omnichan.events

class PostReference(val board: String, val thread: String, val post: String)
