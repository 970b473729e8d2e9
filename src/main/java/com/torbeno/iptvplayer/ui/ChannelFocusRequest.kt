/*
 * Callback that passes the stored FocusRequester to requestFocus and returns its Boolean result.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.ui.focus.FocusRequester

internal class ChannelFocusRequest(
    private val chFocus: FocusRequester,
) : () -> Boolean {
    override fun invoke(): Boolean = requestFocus(chFocus)
}
