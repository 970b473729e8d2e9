/*
 * Content-type function for group rail items that always returns null.
 */
package com.torbeno.iptvplayer.ui

internal object GroupNullContent : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
