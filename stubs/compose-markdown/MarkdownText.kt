// Stand-in for compose-markdown's MarkdownText (dev.jeziellago.compose.markdowntext), which no registry here serves:
// it hands the markdown to commonmark and shows the rendered text in the given style.
package dev.jeziellago.compose.markdowntext

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import org.commonmark.parser.Parser
import org.commonmark.renderer.text.TextContentRenderer

@Composable
fun MarkdownText(markdown: String, style: TextStyle) {
    // Shows plain text only. The library renders markdown styling such as bold and links, while
    // this stub drops it.
    Text(text = TextContentRenderer.builder().build().render(Parser.builder().build().parse(markdown)).trim(), style = style)
}
