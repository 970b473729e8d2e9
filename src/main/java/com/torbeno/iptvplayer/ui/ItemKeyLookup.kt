/*
 * Maps a lazy-list index to a key by applying key to that item.
 */
package com.torbeno.iptvplayer.ui

internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
