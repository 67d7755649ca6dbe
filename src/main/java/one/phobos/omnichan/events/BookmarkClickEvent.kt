/*
 * Carries a clicked bookmark; BookmarkActivity opens its thread on receipt.
 */
package one.phobos.omnichan.events

import one.phobos.omnichan.models.BookmarkPost

class BookmarkClickEvent(val bookmark: BookmarkPost)
