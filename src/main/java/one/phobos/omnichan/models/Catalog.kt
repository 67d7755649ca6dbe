/*
 * Wraps a catalog's threads as a reassignable list of FourChanPost entries.
 */
package one.phobos.omnichan.models

data class Catalog(
    var threads: List<FourChanPost>
)
