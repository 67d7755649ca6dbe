package one.phobos.omnichan.events

/**
 * Posted when the download selection changes: how many images are selected out of the total.
 */
class ImageSelectEvent(val selectedCount: Int, val totalCount: Int)
