/*
 * Callback that passes catFocus to requestFocus and returns its Boolean result.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.ui.focus.FocusRequester

internal class CategoryFocusRequest(
    private val catFocus: FocusRequester,
) : () -> Boolean {
    override fun invoke(): Boolean = requestFocus(catFocus)
}
