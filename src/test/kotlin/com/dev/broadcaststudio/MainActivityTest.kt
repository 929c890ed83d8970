package com.dev.broadcaststudio

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The splash gives way to the Studio tab; the tabs, the Studio shortcuts and the mini player switch screens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun splashThenTabs() {
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("GO LIVE").assertExists()
        compose.onNodeWithText("Open mixer").performScrollTo().performClick()
        compose.onNodeWithText("Faders, EQ, effects and sound pads").assertExists()
        compose.onNodeWithText("No Track Playing").performClick()       // the mini player opens Studio
        compose.onNodeWithText("GO LIVE").assertExists()
        compose.onNodeWithText("Library").performClick()
        compose.onNodeWithText("Pick Folder").assertExists()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Broadcast configuration").assertExists()
    }
}
