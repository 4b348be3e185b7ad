/*
 * Renders a toggle that offers the language the app is not using. A tap passes that language to
 * AppLocale.select together with the composition's Context.
 */
package com.example.i18n

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * A small button naming the other language; tapping it switches to that language and keeps the
 * choice.
 */
@Composable
fun LanguageSwitcher(modifier: Modifier = Modifier) {
    // Read during composition because LocalContext.current can't be called inside the onClick
    // lambda. That lambda captures it for AppLocale.select.
    val context = LocalContext.current
    // With two languages, the target is the one not in use: in Arabic the button offers English,
    // and in English it offers Arabic.
    val other = if (AppLocale.language == AppLanguage.ARABIC) AppLanguage.ENGLISH else AppLanguage.ARABIC
    Surface(
        onClick = { AppLocale.select(context, other) },
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = modifier.testTag("language_switcher")
    ) {
        // The label is written in the target language itself, not translated through tr.
        Text(
            text = if (other == AppLanguage.ARABIC) "العربية" else "English",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSecondaryContainer
        )
    }
}
