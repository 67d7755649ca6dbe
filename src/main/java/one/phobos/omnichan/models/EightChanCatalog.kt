/*
 * Wraps a catalog's threads as a reassignable list of EightChanPost entries.
 */
package one.phobos.omnichan.models

data class EightChanCatalog(
    var threads: List<EightChanPost>
)
