/*
 * Index-to-key adapter that fetches the item at the index and applies key.
 */
package com.torbeno.iptvplayer.ui

internal class TabKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
