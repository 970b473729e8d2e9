/*
 * Index-to-content-type adapter that applies contentType to the item at that index.
 */
package com.torbeno.iptvplayer.ui

internal class TabContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
