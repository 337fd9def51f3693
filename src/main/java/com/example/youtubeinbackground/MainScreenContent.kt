/*
 * Chooses which top-level screen the main activity shows from its license state: a spinner while
 * the license check runs, the activation form when the license is not valid, and otherwise the
 * player, with a trial banner above it during a trial. The class holds the activity and reads its
 * state values on each composition, so changing those values elsewhere swaps the screen. Callbacks
 * from the child screens write back into that state and call the activity's save, locale,
 * activation, history and playback methods.
 */
package com.example.youtubeinbackground

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MainScreenContent(
    private val activity: MainActivity
) {
    /**
     * As an invoke operator, an instance is called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        val s = appStrings(activity.appLanguage.value)

        // The checking flag is tested first, so while a check runs the spinner shows even when
        // isLicenseValid is false, and the activation form does not appear before the check ends.
        if (activity.isLicenseChecking.value) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text(s.activationChecking)
                }
            }
        } else if (!activity.isLicenseValid.value) {
            // The language callback sets the state value first, then saves it and applies the
            // locale; the player branch repeats the same three steps. The device ID is resolved
            // again on every recomposition of this branch.
            ActivationScreen(
                strings = s,
                language = activity.appLanguage.value,
                isSubmitting = activity.isActivationSubmitting.value,
                message = activity.activationMessage.value,
                deviceId = activity.resolveAppDeviceId(),
                onLanguageChange = { option: AppLanguage ->
                    activity.appLanguage.value = option
                    activity.saveLanguage(option)
                    activity.applyAppLocale(option)
                },
                onActivateClick = { phone: String, key: String ->
                    activity.activateApp(phone, key)
                }
            )
        } else {
            // Top arrangement stacks the banner above the player, so the player moves down only
            // while a trial is active.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The banner shows only during a trial. Its Activate button clears isLicenseValid,
                // which switches this screen to the activation branch on the next recomposition.
                if (activity.isInTrial.value) {
                    TrialBanner(
                        hoursRemaining = activity.trialHoursRemaining.value,
                        strings = s,
                        // Activating from the banner leaves the trial for the activation screen
                        onActivateClick = {
                            activity.isLicenseValid.value = false
                            activity.isInTrial.value = false
                        }
                    )
                }

                // Deleting passes only item.url to removeHistoryItem, so history entries are
                // removed by URL. The play callback forwards url, controller and quality unchanged
                // to extractAndPlay.
                PlayerScreen(
                    controllerFuture = activity.controllerFuture,
                    history = activity.historyState,
                    isExtracting = activity.isExtracting.value,
                    lastExtractionError = activity.lastExtractionError.value,
                    language = activity.appLanguage.value,
                    defaultQuality = activity.defaultQuality.value,
                    onLanguageChange = { option ->
                        activity.appLanguage.value = option
                        activity.saveLanguage(option)
                        activity.applyAppLocale(option)
                    },
                    onDefaultQualityChange = { option ->
                        activity.defaultQuality.value = option
                        activity.saveDefaultQuality(option)
                    },
                    onClearHistory = { activity.clearHistory() },
                    onDeleteHistoryItem = { item -> activity.removeHistoryItem(item.url) },
                    onPlayClick = { url, controller, quality ->
                        activity.extractAndPlay(url, controller, quality)
                    }
                )
            }
        }
    }
}
