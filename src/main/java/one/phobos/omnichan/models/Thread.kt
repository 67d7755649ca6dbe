/*
 * Holds the list of posts making up one thread.
 */
package one.phobos.omnichan.models

data class Thread(
        var posts: List<FourChanPost>
)
