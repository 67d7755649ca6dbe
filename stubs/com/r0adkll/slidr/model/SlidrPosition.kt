// Stand-in for Slidr (com.r0adkll.slidr.model.SlidrPosition): the direction a screen is slid away in.
package com.r0adkll.slidr.model

/**
 * Only VERTICAL here; Slidr has more.
 */
enum class SlidrPosition {
    VERTICAL
}
