/*
 * Launches MainActivity under Robolectric with native graphics and checks that the splash gives
 * way to the find-car tab. The host rule runs first (order 0), so it is already in place when the
 * compose rule (order 1) starts the activity. The test then drives the clock by hand and takes
 * screenshots.
 */
package com.syteno.xinchengchexuan

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(XccxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {
    @get:Rule(order = 0)
    val host = AppTestHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startLeavesSplashForFindCarTab() {
        // With auto-advance off, frames move only when the test advances the clock, so the splash
        // can be captured at a fixed point.
        compose.mainClock.autoAdvance = false
        // Halfway through the splash: the logo has faded in, the route has not changed yet.
        compose.mainClock.advanceTimeBy(600)
        host.screenshot(compose.activity.window.decorView, "app-splash")
        // Steps the clock 100 ms at a time until a "找车" node is in the tree.
        host.advanceUntil(step = { compose.mainClock.advanceTimeBy(100) }) {
            compose.onAllNodesWithText("找车").fetchSemanticsNodes().isNotEmpty()
        }
        // A second tab label confirms that the whole bottom bar is shown, not just one tab.
        compose.onNodeWithText("我的").assertExists()
        host.screenshot(compose.activity.window.decorView, "app-start")
    }
}
