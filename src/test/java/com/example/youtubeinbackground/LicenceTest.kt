/*
 * Covers the licence gate and the settings that must last past a restart. Each test starts the app
 * with AppHost.launch, changes state through the screen, AccountManager or SharedPreferences, then
 * checks the screen or MainActivity's state. The trial is 72 hours from the start stored in the
 * trial account. A refused activation leaves the activation screen up. Language, default quality
 * and history are each checked again after scenario.recreate().
 */
package com.example.youtubeinbackground

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.os.bundleOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads Robolectric's application for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aFreshInstallRunsTheTrialWhoseActivateButtonLeadsToActivation() {
        AppHost.launch()
        // No trial account exists on a fresh install, so the trial starts now with all 72 hours
        // left.
        compose.onNodeWithText("🎁 Free trial · 72 hours remaining").assertExists()
        compose.onNodeWithText("Activate").performClick()
        compose.onNodeWithText("App Activation").assertExists()
        compose.onNodeWithText("YouTube link").assertDoesNotExist()
    }

    @Test
    fun anExpiredTrialGivesTheActivationScreen() {
        // 73 hours ago is one hour past the 72-hour trial, so the licence check must treat it as
        // expired.
        val started = System.currentTimeMillis() - 73 * 3_600_000L
        // The start is stored as a string of epoch milliseconds under trial_start, the same shape
        // the app reads.
        AccountManager.get(app).addAccountExplicitly(Account("trial", TRIAL_ACCOUNT_TYPE), null, bundleOf("trial_start" to "$started"))
        AppHost.launch().onActivity {
            assertEquals("Your free trial has ended. Please activate the app to continue.", it.activationMessage.value)
        }
        compose.onNodeWithText("App Activation").assertExists()
        compose.onNodeWithText("YouTube link").assertDoesNotExist()
    }

    @Test
    fun theLicenceServerRefusesAnActivationAndTheScreenStays() {
        val scenario = AppHost.launch()
        compose.onNodeWithText("Activate").performClick()
        // The spaces around the number are typed on purpose. The button stays disabled anyway
        // until a code is also entered.
        compose.onNodeWithText("Phone number").performTextInput(" 0790000000 ")
        compose.onNodeWithText("Activate now").assertIsNotEnabled()
        compose.onNodeWithText("Activation code").performTextInput("1234")
        compose.onNodeWithText("Activate now").assertIsEnabled().performClick()
        // The licence server answers with a refusal, and the test waits for the toast whose text
        // begins "Activation refused".
        AppHost.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Activation refused") == true }
        compose.onNodeWithText("App Activation").assertExists()
        scenario.onActivity {
            // The same refusal text is shown both as the toast and as the activation screen's
            // message.
            assertEquals(ShadowToast.getTextOfLatestToast(), it.activationMessage.value)
            assertTrue(!it.isLicenseValid.value && !it.isActivationSubmitting.value)
        }
    }

    @Test
    fun arabicIsKeptAndLaidOutRightToLeftAfterARestart() {
        val scenario = AppHost.launch()
        compose.onNodeWithText("Open settings").performClick()
        compose.onNodeWithText("العربية").performClick()
        scenario.recreate()
        compose.onNodeWithText("مشغل يوتيوب الصوتي").assertExists()
        val arabic = compose.onNodeWithText("العربية").fetchSemanticsNode().boundsInRoot
        val english = compose.onNodeWithText("English").fetchSemanticsNode().boundsInRoot
        // With right-to-left layout, the first button of the language row is drawn on the right.
        // Arabic's larger left edge therefore proves the direction survived the restart.
        assertTrue(arabic.left > english.left)
    }

    @Test
    fun theDefaultQualityIsKeptAfterARestart() {
        val scenario = AppHost.launch()
        compose.onNodeWithText("Open settings").performClick()
        compose.onNodeWithText("High").performClick()
        scenario.recreate()
        scenario.onActivity { assertEquals(AudioQuality.HIGH, it.defaultQuality.value) }
    }

    @Test
    fun historyRowsFillTheLinkAndAreRemovedOneByOneOrAllAcrossRestarts() {
        val history = """[{"url": "https://www.youtube.com/watch?v=first", "title": "First"},
            {"url": "https://www.youtube.com/watch?v=second", "title": "Second"}]"""
        // commit() writes synchronously, so the history is in place before the activity reads it
        // at launch.
        app.getSharedPreferences("settings", 0).edit().putString("history", history).commit()
        val scenario = AppHost.launch()
        compose.onNodeWithText("First").performClick()
        compose.onNodeWithText("YouTube link").assert(hasText("https://www.youtube.com/watch?v=first"))
        // Only the first row's delete button is pressed. After the restart "Second" must remain,
        // which shows that single deletes are saved.
        compose.onAllNodesWithText("🗑️")[0].performClick()
        scenario.recreate()
        compose.onNodeWithText("First").assertDoesNotExist()
        compose.onNodeWithText("Second").assertExists()
        compose.onNodeWithText("Open settings").performClick()
        compose.onNodeWithText("Clear playback history").performClick()
        assertEquals("Playback history cleared", ShadowToast.getTextOfLatestToast())
        scenario.recreate()
        // The restart keeps the Settings screen open, so the back arrow is needed to reach the
        // home screen and its history.
        compose.onNodeWithText("⬅️").performClick()
        compose.onNodeWithText("No playback history yet.").assertExists()
    }

    @Test
    fun theSettingsCardOpensSettingsAndTheBackButtonReturnsHome() {
        AppHost.launch()
        compose.onNodeWithText("Open settings").performClick()
        compose.onNodeWithText("Default playback quality").assertExists()
        compose.onNodeWithText("YouTube link").assertDoesNotExist()
        compose.onNodeWithText("⬅️").performClick()
        compose.onNodeWithText("YouTube link").assertExists()
    }
}
