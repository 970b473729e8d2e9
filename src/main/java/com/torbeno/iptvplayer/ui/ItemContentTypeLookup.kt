/*
 * Maps a lazy-list index to a content type derived from that item.
 */
package com.torbeno.iptvplayer.ui

internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
