/*
 * Content-type function for tab items that always returns null.
 */
package com.torbeno.iptvplayer.ui

internal object TabNullContent : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
