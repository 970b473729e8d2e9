/*
 * Content-type function that gives every lazy-list item the same null type.
 */
package com.torbeno.iptvplayer.ui

internal object NoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
