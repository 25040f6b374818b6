/*
 * Starts MainActivity through AppHost and prints the first screen's texts in a depth-first walk of
 * the unmerged semantics tree. main lets the command line run this class with JUnitCore and turns
 * its result into the process exit code.
 */
package com.example.youtubeinbackground

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start command (see README): MainActivity started by its host here, Robolectric, which only runs inside
 * a JUnit runner; it prints the texts of the first screen. Not a test: surefire runs only the *Test classes.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AppHost.launch()
        // The unmerged tree keeps each text as its own node, so texts merged into buttons are
        // printed too.
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        // Field contents are put in brackets to set them apart from labels.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[$it]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
        node.children.forEach(::printTexts)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Exits with 1 when start() fails, for example when AppHost's launch wait times out.
            exitProcess(if (JUnitCore.runClasses(Start::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
