/*
 * Renders the URL entry card: a text field bound to urlState, a paste button that fills that field
 * from the clipboard, and a play button that appears only after a paste succeeds. All mutable
 * state comes in through the constructor as MutableState or snapshot maps, so writes here
 * recompose whoever else reads them. Clearing the field hides the play button again. Starting
 * playback is handed to handlePlayAction, which gets the live controller, URL, duration and the
 * three history maps at click time.
 */
package com.example.youtubeinbackground

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

/**
 * Card content of the player screen: URL field and the paste/play row.
 */
internal class PlayerScreenContent(
    private val showPastePlayButton: MutableState<Boolean>,
    private val innerShape: RoundedCornerShape,
    private val urlState: MutableState<String>,
    private val strings: AppStrings,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val isExtracting: Boolean,
    private val sharedPref: SharedPreferences,
    private val onPlayClick: (String, MediaController?, AudioQuality) -> Unit,
    private val selectedQualityOption: AudioQuality,
    private val mediaController: MutableState<MediaController?>,
    private val historyDuration: SnapshotStateMap<String, Long>,
    private val historyPosition: SnapshotStateMap<String, Long>,
    private val durationMs: MutableLongState,
    private val historyProgress: SnapshotStateMap<String, Float>
) {
    /**
     * Being an extension on ColumnScope, Content can only be called from inside a Column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Typing updates the URL but never reveals the play button; only a blank value (empty
            // or whitespace-only) hides it.
            OutlinedTextField(
                value = urlState.value,
                onValueChange = {
                    urlState.value = it
                    if (it.isBlank()) showPastePlayButton.value = false
                },
                label = { PlayerScreenLabel(strings) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { PlayerScreenPlaceholder(strings) },
                shape = innerShape
            )

            Spacer(modifier = Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The click lambda is cached across recompositions and rebuilt only when one of
                // these four keys changes.
                val pasteAction = remember(clipboardManager, context, showPastePlayButton, strings) {
                    {
                        var pastedText = ""
                        val clip = clipboardManager.primaryClip
                        // Only the first clip item is read; a null clip or zero items leave
                        // pastedText empty.
                        if (clip != null && clip.itemCount > 0) {
                            val item = clip.getItemAt(0)
                            if (item != null) {
                                // coerceToText turns non-text clip items into text, and trim means
                                // a whitespace-only clipboard counts as empty, e.g. "  abc \n"
                                // becomes "abc".
                                pastedText = item.coerceToText(context)?.toString()?.trim() ?: ""
                            }
                        }
                        // On an empty paste the current URL is left untouched; only the play
                        // button is hidden and a short toast is shown.
                        if (pastedText.isNotEmpty()) {
                            urlState.value = pastedText
                            showPastePlayButton.value = true
                        } else {
                            showPastePlayButton.value = false
                            Toast.makeText(context, strings.clipboardEmpty, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                FilledTonalButton(
                    onClick = pasteAction,
                    modifier = Modifier
                        .widthIn(min = 160.dp)
                        .heightIn(min = 50.dp),
                    shape = innerShape
                ) {
                    PasteButtonLabel(strings)
                }

                // After a successful paste the play button stays visible while the user edits the
                // URL, until the field goes blank.
                if (showPastePlayButton.value) {
                    Spacer(modifier = Modifier.width(12.dp))

                    // Playing needs both no extraction in progress and a non-blank URL; otherwise
                    // the button is shown but disabled.
                    val isEnabled = !isExtracting && urlState.value.isNotBlank()
                    // mediaController, urlState and durationMs are not keys, but the lambda reads
                    // their values only when clicked, so it always sees current ones.
                    val playAction = remember(context, strings, sharedPref, onPlayClick, selectedQualityOption) {
                        {
                            handlePlayAction(
                                context,
                                strings,
                                onPlayClick,
                                selectedQualityOption,
                                mediaController.value,
                                urlState.value,
                                sharedPref,
                                historyDuration,
                                historyPosition,
                                durationMs.longValue,
                                historyProgress
                            )
                        }
                    }
                    // A fixed 50dp size matches the paste button's minimum height, so the row's
                    // two buttons line up vertically.
                    FilledIconButton(
                        onClick = playAction,
                        modifier = Modifier.size(50.dp),
                        enabled = isEnabled,
                        shape = innerShape
                    ) {
                        PlayIconContent(strings)
                    }
                }
            }
        }
    }
}
