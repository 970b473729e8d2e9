/*
 * The start: crash log, boot timing, the network's trust setup and the source repository, then the
 * Compose app. Key presses go first to the app's KeyBridge handler.
 */
package com.torbeno.iptvplayer

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.torbeno.iptvplayer.core.Diag
import com.torbeno.iptvplayer.core.Network
import com.torbeno.iptvplayer.core.PlaybackPrefs
import com.torbeno.iptvplayer.core.SnapshotStore
import com.torbeno.iptvplayer.core.SourceRepository
import com.torbeno.iptvplayer.core.SourceStore
import com.torbeno.iptvplayer.ui.IptvApp
import com.torbeno.iptvplayer.ui.KeyBridge

class MainActivity : ComponentActivity() {
    private val keys = KeyBridge()

    override fun onCreate(savedInstanceState: Bundle?) {
        Diag.install(this)
        Diag.BootTiming.markStart()
        val isTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        if (isTv) setTheme(R.style.Theme_IPTVPlayer_TV)
        super.onCreate(savedInstanceState)
        Network.init(this)
        val repo = SourceRepository(SourceStore(this), PlaybackPrefs(this), SnapshotStore(this))
        setContent { IptvApp(repo, keys, isTv) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keys.onKey?.invoke(event.keyCode) == true) return true
        return super.dispatchKeyEvent(event)
    }
}
