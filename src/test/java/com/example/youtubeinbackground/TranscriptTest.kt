/*
 * Covers the transcript panel, the save button and the speed menu on the tone item, along with
 * parseTranscript on its own. Timed lines come from the video service, are shown in order, are
 * tapped to seek, and the line at the current position is drawn bold. fontWeightOf reads that
 * weight from the text layout.
 */
package com.example.youtubeinbackground

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TranscriptTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Asks the text node for its layout through GetTextLayoutResult and returns the font weight
     * used to draw it. single() fails if the node gives other than one layout.
     */
    private fun fontWeightOf(text: String): FontWeight? {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.fontWeight
    }

    @Test
    fun theTranscriptShowsItsLinesHighlightsThePositionsLineAndSeeksOnATap() {
        AppHost.launch()
        val player = compose.play("https://youtu.be/tone440")
        compose.onNodeWithText("Save & stop").performClick()
        compose.onNodeWithText("Transcript").performClick()
        // The transcript loads over the network after the button is pressed, so the test waits for
        // its first line to appear.
        AppHost.waitFor { compose.onAllNodesWithText("Tune your instrument & listen.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("[music]").assertDoesNotExist()
        compose.onNodeWithText("It is the A above middle C.").performClick()
        // Tapping a line seeks to that line's start, 20 000 ms for this one.
        AppHost.waitFor { player.currentPosition == 20_000L }
        // The 600 ms advance lets the screen poll the new position before the weights are checked.
        compose.mainClock.advanceTimeBy(600)
        assertEquals(FontWeight.Bold, fontWeightOf("It is the A above middle C."))
        assertEquals(FontWeight.Normal, fontWeightOf("This is a 440 Hz tone."))
    }

    @Test
    fun aVideoWithoutSubtitlesInTheAppsLanguageHasNoTranscript() {
        AppHost.launch()
        // This video's subtitles do not include English, the language the tests run in.
        compose.play("https://youtu.be/chime")
        compose.onNodeWithText("Transcript").performClick()
        compose.onNodeWithText("No transcript available for this language").assertExists()
    }

    @Test
    fun parseTranscriptReadsTimedTextInOrderAndNothingFromUnreadableText() {
        val xml = """<transcript><text start="1.5" dur="2.25">Hi &amp; bye</text><text start="4" dur="0.29">&lt;b&gt;</text></transcript>"""
        // Starts and durations are seconds turned into milliseconds: 1.5 gives 1500, 2.25 gives
        // 2250 and 0.29 gives exactly 290. Entities are decoded, so &lt;b&gt; is read as text, not
        // as markup.
        assertEquals(listOf(TranscriptLine(1500, 2250, "Hi & bye"), TranscriptLine(4000, 290, "<b>")), parseTranscript(xml))
        // Text without timed lines gives an empty list and no exception.
        assertEquals(emptyList<TranscriptLine>(), parseTranscript("<html>Not found"))
    }

    @Test
    fun theSaveButtonToastsAndTheHistoryRowThenShowsItsProgress() {
        val scenario = AppHost.launch()
        val player = compose.play("https://youtu.be/tone440")
        // Waits for a position above zero, so the saved position gives the history row some
        // progress to show.
        AppHost.waitFor { player.currentPosition > 0 }
        compose.onNodeWithText("Save & stop").performClick()
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText("💾").performClick()
        assertEquals("Listening position saved", ShadowToast.getTextOfLatestToast())
        scenario.recreate()
        // A range with no SetProgress is a read-only progress bar, meaning the history row's
        // indicator and not the seek slider.
        compose.onNode(
            SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo) and
                SemanticsMatcher.keyNotDefined(SemanticsActions.SetProgress)
        ).assertExists()
    }

    @Test
    fun aSpeedPickedInTheMenuReachesThePlayerAndItsLabel() {
        AppHost.launch()
        val player = compose.play("https://youtu.be/tone440")
        // The label shows the current speed, 1.0x at the start. Pressing it opens the menu that
        // lists 1.5x.
        compose.onNodeWithText("1.0x").performClick()
        compose.onNodeWithText("1.5x").performClick()
        AppHost.waitFor { player.playbackParameters.speed == 1.5f }
        compose.onNodeWithText("1.5x").assertExists()
    }
}
