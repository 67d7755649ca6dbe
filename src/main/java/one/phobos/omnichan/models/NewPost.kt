/*
 * Carries the fields of a post being composed; only thread and board must be given, the rest have
 * defaults.
 */
package one.phobos.omnichan.models

data class NewPost(
        val thread: String, val name: String = "",
        val subject: String = "",
        val email: String = "",
        val comment: String = "",
        val board: String,
        val password: String = "dsfgfdsa",
        val flag: String = "",
        val time: Long = 0
)
