/*
 * Builds the settings and activation cards. Each item is stateless: it shows the values it is
 * given and reports taps through its callbacks, and the caller stores the values and recomposes.
 * All of them share the private SettingsCard frame, and the quality list reuses LanguageButton as
 * its selectable toggle. The WhatsApp button in the activation form is the only item here that
 * starts an activity itself.
 */
package com.example.youtubeinbackground

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The short Activate label for the trial banner's button.
 */
@Composable
internal fun trialBannerButtonContent(strings: AppStrings) {
    Text(strings.activateNowShort)
}

/**
 * Phone and code fields, the Activate button (disabled while a request runs) and the WhatsApp
 * contact, whose message carries the device id and the phone in international form.
 */
@Composable
internal fun activationFormItem(
    strings: AppStrings,
    phone: String,
    onPhoneChange: (String) -> Unit,
    activationCode: String,
    onActivationCodeChange: (String) -> Unit,
    isSubmitting: Boolean,
    onActivateClick: (String, String) -> Unit,
    deviceId: String,
) {
    // Read during composition, because LocalContext cannot be read inside the click lambda.
    val context = LocalContext.current
    SettingsCard(RoundedCornerShape(24.dp), strings.activationTitle) {
        Text(text = strings.activationSubtitle, style = MaterialTheme.typography.bodyMedium)
        // The phone keyboard is only a hint. Any text is accepted and kept raw until the WhatsApp
        // step formats it.
        OutlinedTextField(
            value = phone,
            onValueChange = onPhoneChange,
            label = { Text(strings.phoneLabel) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        OutlinedTextField(
            value = activationCode,
            onValueChange = onActivationCodeChange,
            label = { Text(strings.activationCodeLabel) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // Sends both fields as typed; no trimming or check happens here.
        Button(
            onClick = { onActivateClick(phone, activationCode) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSubmitting,
        ) {
            // While a request runs, the button is disabled and its label changes, so a second tap
            // cannot send again.
            Text(if (isSubmitting) strings.activationValidating else strings.activateButton)
        }
        // Example: the phone "0912 345" becomes "+968912345". An empty field or text with no
        // digits gives null, and the not-provided text is used instead. Uri.encode escapes the
        // whole message, newline included, so it travels as a single text query parameter.
        OutlinedButton(
            onClick = {
                val text = strings.whatsappMessagePrefix + deviceId + "\n" + strings.whatsappPhonePrefix +
                    (formatPhoneForWhatsApp(phone) ?: strings.whatsappPhoneNotProvided)
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/?text=" + Uri.encode(text))))
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(strings.whatsappButton)
        }
    }
}

/**
 * Shows any message string in a secondary-container card with 14 dp padding.
 */
@Composable
internal fun activationMessageItem(message: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Text(text = message, modifier = Modifier.padding(14.dp))
    }
}

/**
 * The settings language card with fixed 24 dp and 16 dp shapes, for a caller with no shapes to
 * pass.
 */
@Composable
internal fun activationLanguageItem(
    strings: AppStrings,
    language: AppLanguage,
    onLanguageChange: (AppLanguage) -> Unit,
) {
    settingsLanguageItem(RoundedCornerShape(24.dp), strings, language, RoundedCornerShape(16.dp), onLanguageChange)
}

@Composable
internal fun settingsLanguageItem(
    cardShape: RoundedCornerShape,
    strings: AppStrings,
    language: AppLanguage,
    innerShape: RoundedCornerShape,
    onLanguageChange: (AppLanguage) -> Unit,
) {
    SettingsCard(cardShape, strings.languageLabel) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Arabic comes first. Each button has weight 1, so the two split the row evenly. A tap
            // reports its language even when that language is already selected.
            LanguageButton(strings.arabicLabel, language == AppLanguage.AR, Modifier.weight(1f), innerShape) {
                onLanguageChange(AppLanguage.AR)
            }
            LanguageButton(strings.englishLabel, language == AppLanguage.EN, Modifier.weight(1f), innerShape) {
                onLanguageChange(AppLanguage.EN)
            }
        }
    }
}

@Composable
internal fun settingsQualityItem(
    cardShape: RoundedCornerShape,
    strings: AppStrings,
    defaultQuality: AudioQuality,
    innerShape: RoundedCornerShape,
    onDefaultQualityChange: (AudioQuality) -> Unit,
) {
    SettingsCard(cardShape, strings.defaultQualityLabel) {
        // One row for each enum entry, in declaration order: LOW, MEDIUM, HIGH.
        AudioQuality.entries.forEach { quality ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The fixed 110 dp width keeps the descriptions lined up across the rows.
                LanguageButton(qualityLabel(quality, strings), quality == defaultQuality, Modifier.width(110.dp), innerShape) {
                    onDefaultQualityChange(quality)
                }
                Text(text = qualityDescription(quality, strings), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
internal fun settingsHistoryItem(
    cardShape: RoundedCornerShape,
    onClearHistory: () -> Unit,
    innerShape: RoundedCornerShape,
    strings: AppStrings,
) {
    SettingsCard(cardShape, strings.historyTitle) {
        // Calls onClearHistory straight away, with no confirmation step.
        OutlinedButton(onClick = onClearHistory, modifier = Modifier.fillMaxWidth(), shape = innerShape) {
            Text(strings.clearHistory)
        }
    }
}

@Composable
internal fun settingsAboutItem(strings: AppStrings) {
    // Shows the title, subtitle and footer strings; nothing here is interactive.
    SettingsCard(RoundedCornerShape(24.dp), strings.appTitle) {
        Text(text = strings.appSubtitle, style = MaterialTheme.typography.bodyMedium)
        Text(text = strings.footer, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The common frame for every settings card: the title, then the caller's content, 10 dp apart in a
 * padded column.
 */
@Composable
private fun SettingsCard(shape: RoundedCornerShape, title: String, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = shape) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
