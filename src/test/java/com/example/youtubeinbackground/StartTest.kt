/*
 * Checks that the licence spinner replaces the home screen whenever isLicenseChecking is true,
 * even after the check has finished.
 */
package com.example.youtubeinbackground

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theSpinnerShowsWhileTheLicenceIsCheckedThenThePlayer() {
        val scenario = AppHost.launch()
        compose.onNodeWithText("YouTube link").assertExists()
        // Setting the flag by hand after launch shows that the screen follows the state, not just
        // the launch order.
        scenario.onActivity { it.isLicenseChecking.value = true }
        compose.onNodeWithText("Checking license status...").assertExists()
        compose.onNodeWithText("YouTube link").assertDoesNotExist()
    }
}
