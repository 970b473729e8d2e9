package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.player.VlcEngine

/** Mutable holder for the current VLC engine. */
class VlcHolder { var engine: VlcEngine? = null }
