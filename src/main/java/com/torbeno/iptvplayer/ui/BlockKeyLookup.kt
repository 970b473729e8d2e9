/*
 * Index-to-key adapter that passes both the index and its item to key.
 */
package com.torbeno.iptvplayer.ui

internal class BlockKeyLookup(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(p1, items[p1])
}
