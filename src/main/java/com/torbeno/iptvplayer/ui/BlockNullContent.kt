/*
 * Content-type function for source block items; an out-of-range index still throws.
 */
package com.torbeno.iptvplayer.ui

internal class BlockNullContent(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Reads the item at the index, but every block has a null content type.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
