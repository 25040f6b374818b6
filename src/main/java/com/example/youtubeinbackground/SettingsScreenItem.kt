/*
 * Builds a composable lambda for a LazyItemScope instead of drawing directly, so a caller can pass
 * it as a lazy list item. The card shows a title and two equal-width buttons. The current language
 * decides which button looks selected. Tapping a button passes its language to onLanguageChange,
 * so the caller owns the state change.
 */
package com.example.youtubeinbackground

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lazy list item of the settings screen: a card for picking the app language.
internal fun SettingsScreenItem(
    cardShape: RoundedCornerShape,
    strings: AppStrings,
    language: AppLanguage,
    innerShape: RoundedCornerShape,
    onLanguageChange: (AppLanguage) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
    ) {
        // Content sits 16dp inside the card and is stacked from the top-left.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading comes from strings, so it shows in whatever language the caller's
            // AppStrings holds.
            Text(
                text = strings.languageLabel,
                style = MaterialTheme.typography.titleMedium,
            )
            // Each button has weight(1f), so the two split the row's width evenly after the 8dp
            // gap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selected only when language is AR; tapping still reports AR even if it is
                // already selected.
                LanguageButton(
                    text = strings.arabicLabel,
                    selected = language == AppLanguage.AR,
                    modifier = Modifier.weight(1f),
                    shape = innerShape,
                    onClick = { onLanguageChange(AppLanguage.AR) },
                )
                // Same as the Arabic button, but for EN.
                LanguageButton(
                    text = strings.englishLabel,
                    selected = language == AppLanguage.EN,
                    modifier = Modifier.weight(1f),
                    shape = innerShape,
                    onClick = { onLanguageChange(AppLanguage.EN) },
                )
            }
        }
    }
}
