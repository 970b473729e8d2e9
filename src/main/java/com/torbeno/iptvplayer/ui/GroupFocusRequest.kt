/*
 * Callback that hands the stored chFocus requester to requestFocus and returns its Boolean result.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.ui.focus.FocusRequester

internal class GroupFocusRequest(
    private val chFocus: FocusRequester,
) : () -> Boolean {
    override fun invoke(): Boolean = requestFocus(chFocus)
}
