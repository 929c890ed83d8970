/*
 * The Studio screen opens with its resources (logo, skip icons) and GO LIVE sends the START intent
 * to BroadcastService while the pill turns to CONNECTING.
 */
package com.dev.broadcaststudio.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dev.broadcaststudio.MainActivity
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.service.BroadcastService
import com.dev.broadcaststudio.ui.screens.StudioScreen
import com.dev.broadcaststudio.ui.theme.RadioStudioTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudioScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() { StudioCore.connecting.value = false }

    @Test fun opensAndGoLiveStartsBroadcastService() {
        StudioCore.onAir.value = false
        StudioCore.connecting.value = false
        compose.runOnUiThread { compose.activity.setContent { RadioStudioTheme { StudioScreen(compose.activity, {}, {}) } } }
        compose.onNodeWithText("OFF AIR").assertExists()
        compose.onNodeWithContentDescription("Previous").assertExists()
        compose.onNodeWithContentDescription("Next").assertExists()

        compose.onNodeWithText("GO LIVE").performClick()
        compose.onNodeWithText("CONNECTING").assertExists()
        val started = generateSequence { shadowOf(compose.activity.application).nextStartedService }
            .last { it.component?.className == BroadcastService::class.java.name }
        assertEquals("com.dev.broadcaststudio.START", started.action)
    }
}
