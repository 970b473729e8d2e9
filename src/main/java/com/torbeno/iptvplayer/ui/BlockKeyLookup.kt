/*
 * Index-to-key adapter that passes both the index and its item to key.
 */
package com.torbeno.iptvplayer.ui

internal class BlockKeyLookup(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
