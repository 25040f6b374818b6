/*
 * Drives playback end to end through the home screen and the player inside PlaybackService. Links
 * go through play() or playAndSaveAndStop(), which return the service's player for direct checks.
 * The tone item is 3 600 000 ms long (shown as 60:00), so slider fractions turn into known
 * positions, for example 0.25 × 3 600 000 = 900 000 ms. Each extraction error id maps to its own
 * toast and to lastExtractionError. Saved positions are read from the "player_prefs" preferences,
 * keyed by the full watch link.
 */
package com.example.youtubeinbackground

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

private const val TONE = "https://www.youtube.com/watch?v=tone440"

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun pasteCopiesTheClipboardsFirstItemOrToastsWhenItIsEmpty() {
        AppHost.launch()
        // The clipboard starts empty in each Robolectric test, so the first Paste can only toast.
        compose.onNodeWithText("Paste").performClick()
        assertEquals("Clipboard is empty", ShadowToast.getTextOfLatestToast())
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://youtu.be/tone440"))
        compose.onNodeWithText("Paste").performClick()
        compose.onNodeWithText("YouTube link").assert(hasText("https://youtu.be/tone440"))
    }

    @Test
    fun aYoutuBeLinkPlaysTheChosenQualityAndTopsTheHistory() {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
            .putString("history", """[{"url": "https://www.youtube.com/watch?v=older", "title": "Older"}]""").commit()
        val scenario = AppHost.launch()
        compose.onNodeWithText("Open settings").performClick()
        // Choosing High in Settings changes the default quality that the next Play uses.
        compose.onNodeWithText("High").performClick()
        compose.onNodeWithText("⬅️").performClick()
        val item = compose.play("https://youtu.be/tone440").currentMediaItem!!
        assertEquals(TONE, item.mediaId)
        assertEquals("A440 tuning tone", item.mediaMetadata.title)
        assertTrue(item.localConfiguration!!.uri.toString().endsWith("/audio/3600s-12000.wav"))
        compose.onNodeWithText("YouTube link").assert(hasText(TONE))
        // The played link's title goes in front, and the history entry already stored stays behind
        // it.
        scenario.onActivity { assertEquals(listOf("A440 tuning tone", "Older"), it.historyState.map(HistoryItem::title)) }
    }

    @Test
    fun anInvalidLinkGivesItsToast() {
        AppHost.launch()
        // A watch path on a host that is not YouTube is still rejected, so the check looks at the
        // host and not just the path.
        compose.onNodeWithText("YouTube link").performTextReplacement("https://example.com/watch?v=tone440")
        compose.onAllNodesWithText("Play")[0].performClick()
        assertEquals("Please enter a valid YouTube link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun extractionErrorsGiveTheirOwnMessages() {
        val scenario = AppHost.launch()
        // Each id is a video the video service answers with a failure. The map pairs it with the
        // English message the app must show.
        mapOf(
            "missing" to "This video is unavailable, deleted, or private.",
            "adults" to "This video is age restricted and cannot be played right now.",
            "broken" to "The link could not be parsed right now. The extractor may need an update.",
            "silent" to "No audio streams are available",
        ).forEach { (id, message) ->
            compose.onNodeWithText("YouTube link").performTextReplacement("https://youtu.be/$id")
            compose.onAllNodesWithText("Play")[0].performClick()
            // Each Play runs an extraction off the main thread, so the test waits for its toast
            // before it types the next id.
            AppHost.waitFor { ShadowToast.getTextOfLatestToast() == message }
            scenario.onActivity { assertEquals(message, it.lastExtractionError.value) }
        }
    }

    @Test
    fun theControlsSeekShowTheTimesAndPlay() {
        AppHost.launch()
        val player = compose.playAndSaveAndStop("https://youtu.be/tone440")
        // The first node that accepts SetProgress is the position slider. 0.25 of 3 600 000 ms
        // gives 900 000 ms.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        AppHost.waitFor { player.currentPosition == 900_000L }
        compose.onNodeWithText("+30s").performClick()
        // +30s adds 30 000 ms, so 930 000 ms, which is shown as 15:30.
        AppHost.waitFor { player.currentPosition == 930_000L }
        compose.mainClock.advanceTimeBy(600)
        compose.onAllNodesWithText("15:30")[0].assertExists()
        compose.onAllNodesWithText("60:00")[0].assertExists()
        compose.onNodeWithText("-30s").performClick()
        AppHost.waitFor { player.currentPosition == 900_000L }
        // Index 1 is the controls' Play, because the home screen's Play comes first.
        compose.onAllNodesWithText("Play")[1].performClick()
        AppHost.waitFor { player.playWhenReady }
    }

    @Test
    fun draggingTheProgressSliderSeeksOnceWhenReleased() {
        AppHost.launch()
        val player = compose.playAndSaveAndStop("https://youtu.be/tone440")
        val seeks = mutableListOf<Long>()
        player.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                // Only seeks are recorded, so the position moving during playback does not count.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        // The drag starts at the middle and moves 5 × width/20, a quarter of the width, to the
        // right. Every move passes through the slider, yet only the release may seek.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performTouchInput {
            down(center)
            repeat(5) { moveBy(Offset(width / 20f, 0f)) }
            up()
        }
        AppHost.waitFor { seeks.isNotEmpty() }
        assertEquals(1, seeks.size)
        // The drag starts at 1 800 000 ms, half of 3 600 000, and moves right, so the single seek
        // lands past that point.
        assertTrue(seeks[0] > 1_800_000)
    }

    @Test
    fun saveAndStopKeepsThePositionFromWhichTheLinkPlaysAgain() {
        AppHost.launch()
        val player = compose.play("https://youtu.be/tone440")
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/audio/3600s-8000.wav"))
        compose.mainClock.advanceTimeBy(600)
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.onNodeWithText("Save & stop").performClick()
        AppHost.waitFor { !player.playWhenReady }
        val saved = RuntimeEnvironment.getApplication().getSharedPreferences("player_prefs", 0).getLong(TONE, 0)
        assertTrue(saved >= 1_800_000)
        val stopped = player.currentMediaItem
        compose.onAllNodesWithText("Play")[0].performClick()
        // Pressing Play again builds a new media item. The test waits until it has replaced the
        // stopped one, then checks that it starts at the saved position or later.
        AppHost.waitFor { player.currentMediaItem !== stopped }
        assertTrue(player.currentPosition >= saved)
    }

    @Test
    fun theSessionKeepsPlayingTheItemAfterTheActivityIsGone() {
        val scenario = AppHost.launch()
        compose.play("https://youtu.be/tone440")
        // Closing the scenario destroys MainActivity. The service's session must still hold the
        // item, with playback still asked for.
        scenario.close()
        val player = AppHost.service.sessions[0].player
        assertEquals(TONE, player.currentMediaItem?.mediaId)
        assertTrue(player.playWhenReady)
    }
}
