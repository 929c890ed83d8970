/*
 * The launcher activity. Initialises StudioCore, asks for the runtime permissions the studio uses,
 * shows the splash and then the four tabs (Studio, Library, Mixer, Settings) above a bottom bar,
 * with the mini player above the bar on every tab but Studio.
 */
package com.dev.broadcaststudio

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.core.app.ActivityCompat
import com.dev.broadcaststudio.ui.SplashScreen
import com.dev.broadcaststudio.ui.components.MiniPlayer
import com.dev.broadcaststudio.ui.screens.ConnectionScreen
import com.dev.broadcaststudio.ui.screens.LibraryScreen
import com.dev.broadcaststudio.ui.screens.MixerScreen
import com.dev.broadcaststudio.ui.screens.StudioScreen
import com.dev.broadcaststudio.ui.theme.InkBlack
import com.dev.broadcaststudio.ui.theme.RadioStudioTheme

/** Pairs a tab label with an icon id, visible only within this file. */
private data class Tab(val label: String, val icon: Int)

/**
 * The list order is the tab index the rest of the file relies on: 0 Studio, 1 Library, 2 Mixer, 3
 * Settings. Reordering it without changing the when block and the StudioScreen callbacks would
 * open the wrong screens.
 */
private val tabs = listOf(
    Tab("Studio", R.drawable.ic_radio),
    Tab("Library", R.drawable.ic_library),
    Tab("Mixer", R.drawable.ic_tune),
    Tab("Settings", R.drawable.ic_settings),
)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // StudioCore is initialised before setContent, so this runs before any screen is composed.
        StudioCore.init(this)
        val wanted = mutableListOf(Manifest.permission.RECORD_AUDIO)
        // From API 33 reading audio needs READ_MEDIA_AUDIO, and notifications need
        // POST_NOTIFICATIONS at runtime. Older versions use READ_EXTERNAL_STORAGE instead.
        if (Build.VERSION.SDK_INT >= 33) {
            wanted += Manifest.permission.READ_MEDIA_AUDIO
            wanted += Manifest.permission.POST_NOTIFICATIONS
        } else wanted += Manifest.permission.READ_EXTERNAL_STORAGE
        // The request does not wait for an answer, and setContent follows at once. The splash is
        // composed while the permission dialog may still be showing, and the result is not read in
        // this class.
        ActivityCompat.requestPermissions(this, wanted.toTypedArray(), 1)
        setContent {
            RadioStudioTheme {
                // Both flags use plain remember, not saved state. If the activity is recreated, it
                // starts again at the splash and the Studio tab.
                var splash by remember { mutableStateOf(true) }
                var tab by remember { mutableIntStateOf(0) }
                // The callback clears splash, which swaps the splash for the tabbed layout.
                if (splash) SplashScreen("1.0") { splash = false }
                else Column(Modifier.fillMaxSize().background(InkBlack).systemBarsPadding()) {
                    // The weight gives the current screen all the height left after the mini
                    // player and the navigation bar.
                    Box(Modifier.weight(1f)) {
                        when (tab) {
                            // Studio can switch tabs itself by setting the same indices the bottom
                            // bar uses: 2 for Mixer, 1 for Library.
                            0 -> StudioScreen(this@MainActivity, onOpenMixer = { tab = 2 }, onOpenTracks = { tab = 1 })
                            1 -> LibraryScreen(this@MainActivity)
                            2 -> MixerScreen(this@MainActivity)
                            else -> ConnectionScreen(this@MainActivity)
                        }
                    }
                    // The mini player's callback returns to Studio, and Studio is the one tab
                    // where the mini player is left out.
                    if (tab != 0) MiniPlayer(this@MainActivity) { tab = 0 }
                    NavigationBar {
                        // An item is highlighted when its index equals tab, so the highlight
                        // follows any path that changed it.
                        tabs.forEachIndexed { i, t ->
                            NavigationBarItem(
                                selected = tab == i,
                                onClick = { tab = i },
                                icon = { Icon(painterResource(t.icon), contentDescription = null) },
                                label = { Text(t.label) },
                            )
                        }
                    }
                }
            }
        }
    }
}
