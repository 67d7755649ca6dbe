/*
 * Holds one thread's posts as a reassignable list of EightChanPost.
 */
package one.phobos.omnichan.models

data class EightChanThread(
    var posts: List<EightChanPost>
)
