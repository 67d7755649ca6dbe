/*
 * Pairs a file with a name; as a data class, two values are equal when both parts match.
 */
package one.phobos.omnichan.activities

import java.io.File

data class ImageData(val file: File, val name: String)
