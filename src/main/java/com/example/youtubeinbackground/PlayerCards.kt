/*
 * Builds the player screen's cards and the small icons and labels inside them. None of these
 * composables keeps state of its own. The link, the controller, the polled duration and the
 * per-link maps of duration, position and progress all arrive as MutableState, MutableLongState
 * and SnapshotStateMap holders, and a write to any of them recomposes every card that reads it.
 * HeaderCard and SeekBarCard only frame PlayerScreenContent and PlayerControlsColumnContent and
 * pass those holders through. The history cards play or reset through the same holders and the
 * SharedPreferences they mirror.
 */
package com.example.youtubeinbackground

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

/** The title of the open screen and the button that opens or closes settings. */
@Composable
internal fun PlayerTopBar(
    strings: AppStrings,
    currentScreen: AppScreen,
    onScreenChange: (AppScreen) -> Unit,
) {
    // One flag drives the title, whether the subtitle shows and which screen the button opens.
    val inSettings = currentScreen == AppScreen.SETTINGS
    Surface(color = MaterialTheme.colorScheme.primaryContainer) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the titles take the room the button leaves.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (inSettings) strings.settingsTitle else strings.appTitle,
                    style = MaterialTheme.typography.titleLarge,
                )
                if (!inSettings) {
                    Text(text = strings.appSubtitle, style = MaterialTheme.typography.bodySmall)
                }
            }
            // A plain toggle between the two screens; from settings it always goes back to HOME.
            TextButton(onClick = { onScreenChange(if (inSettings) AppScreen.HOME else AppScreen.SETTINGS) }) {
                Text(if (inSettings) strings.close else strings.openSettings)
            }
        }
    }
}

/** The card around PlayerScreenContent: the link field with its paste and play buttons. */
@Composable
internal fun HeaderCard(
    strings: AppStrings,
    cardShape: RoundedCornerShape,
    innerShape: RoundedCornerShape,
    showPastePlayButton: MutableState<Boolean>,
    url: MutableState<String>,
    clipboardManager: ClipboardManager,
    context: Context,
    isExtracting: Boolean,
    sharedPref: SharedPreferences,
    playClick: (String, MediaController?, AudioQuality) -> Unit,
    selectedQualityOption: AudioQuality,
    mediaController: MutableState<MediaController?>,
    historyDuration: SnapshotStateMap<String, Long>,
    historyPosition: SnapshotStateMap<String, Long>,
    durationMs: MutableLongState,
    historyProgress: SnapshotStateMap<String, Float>,
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
        // The arguments are positional, so their order must match PlayerScreenContent's
        // parameters. historyDuration and historyPosition have the same type and would swap
        // without any error.
        val content = PlayerScreenContent(
            showPastePlayButton, innerShape, url, strings, clipboardManager, context, isExtracting,
            sharedPref, playClick, selectedQualityOption, mediaController, historyDuration,
            historyPosition, durationMs, historyProgress,
        )
        // Content is called with content as its receiver, inside the card's column.
        with(content) { Content() }
    }
}

/** The loaded title and what the player is doing: extracting, buffering or playing. */
@Composable
internal fun ControlsCard(
    strings: AppStrings,
    cardShape: RoundedCornerShape,
    isBuffering: Boolean,
    isPlaying: Boolean,
    isExtracting: Boolean,
    displayedTitle: String,
    showLoading: Boolean,
) {
    // The first match wins: extracting beats buffering, which beats playing. A link being
    // extracted while the old one plays therefore shows extracting. With none true, the status
    // line is left out.
    val status = when {
        isExtracting -> strings.extracting
        isBuffering -> strings.buffering
        isPlaying -> strings.playing
        else -> null
    }
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = displayedTitle,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (status != null) {
                Text(text = status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            // The progress bar depends on showLoading alone, not on the status above.
            if (showLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        }
    }
}

/** The card around PlayerControlsColumnContent: the slider, times and playback buttons. */
@Composable
internal fun SeekBarCard(
    strings: AppStrings,
    cardShape: RoundedCornerShape,
    isSeeking: MutableState<Boolean>,
    seekPreviewMs: MutableLongState,
    currentPositionMs: MutableLongState,
    durationMs: MutableLongState,
    mediaController: MutableState<MediaController?>,
    innerShape: RoundedCornerShape,
    isExtracting: Boolean,
    context: Context,
    sharedPref: SharedPreferences,
    playClick: (String, MediaController?, AudioQuality) -> Unit,
    selectedQualityOption: AudioQuality,
    url: MutableState<String>,
    historyDuration: SnapshotStateMap<String, Long>,
    historyPosition: SnapshotStateMap<String, Long>,
    historyProgress: SnapshotStateMap<String, Float>,
    isPlaying: MutableState<Boolean>,
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
        // The builder returns a column-scoped composable, which is invoked here with the card's
        // own ColumnScope. Its arguments are positional, as in HeaderCard.
        PlayerControlsColumnContent(
            strings, isSeeking, seekPreviewMs, currentPositionMs, durationMs, mediaController,
            innerShape, isExtracting, context, sharedPref, playClick, selectedQualityOption, url,
            historyDuration, historyPosition, historyProgress, isPlaying,
        )(this)
    }
}

/**
 * Shows the extraction error text on the error colours, with a button that copies it.
 */
@Composable
internal fun ErrorCard(
    cardShape: RoundedCornerShape,
    clipboardManager: ClipboardManager,
    lastExtractionError: String,
    context: Context,
    strings: AppStrings,
    innerShape: RoundedCornerShape,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = strings.errorTitle, style = MaterialTheme.typography.titleMedium)
            Text(text = strings.errorSubtitle, style = MaterialTheme.typography.bodySmall)
            Text(text = lastExtractionError, style = MaterialTheme.typography.bodyMedium)
            // The clip is labelled with the error title and carries the error text exactly as the
            // line above shows it.
            OutlinedButton(
                onClick = {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(strings.errorTitle, lastExtractionError))
                },
                shape = innerShape,
            ) {
                Text(strings.copyDetails)
            }
        }
    }
}

/** Heads the history section that follows it. */
@Composable
internal fun FooterInfo(strings: AppStrings) {
    // Only a title with 6 dp above it; it draws no list.
    Text(
        text = strings.historyTitle,
        modifier = Modifier.padding(top = 6.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * A plain card with the emptyHistory text in the muted onSurfaceVariant colour.
 */
@Composable
internal fun EmptyHistoryItem(cardShape: RoundedCornerShape, strings: AppStrings) {
    Card(modifier = Modifier.fillMaxWidth(), shape = cardShape) {
        Text(
            text = strings.emptyHistory,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A history row; a tap plays its link like the play button, starting at its saved position. */
@Composable
internal fun HistoryItemCard(
    item: HistoryItem,
    historyProgress: SnapshotStateMap<String, Float>,
    historyDuration: SnapshotStateMap<String, Long>,
    historyPosition: SnapshotStateMap<String, Long>,
    onDeleteHistoryItem: (HistoryItem) -> Unit,
    sharedPref: SharedPreferences,
    context: Context,
    strings: AppStrings,
    playClick: (String, MediaController?, AudioQuality) -> Unit,
    selectedQualityOption: AudioQuality,
    mediaController: MediaController?,
    setUrl: (String) -> Unit,
    setDurationMs: (Long) -> Unit,
) {
    // A link with no entry in a map yet reads as 0, so a new row shows no progress, position or
    // duration. On a tap, handlePlayAction runs first. Then the link field and the displayed
    // duration switch to this row; the duration is this link's last known one, or 0.
    HistoryRow(
        item = item,
        progress = historyProgress[item.url] ?: 0f,
        stoppedPositionMs = historyPosition[item.url] ?: 0L,
        totalDurationMs = historyDuration[item.url] ?: 0L,
        onDelete = { onDeleteHistoryItem(item) },
        onClick = {
            // No polled duration here: saving the outgoing item uses the controller's own.
            handlePlayAction(
                context, strings, playClick, selectedQualityOption, mediaController, item.url,
                sharedPref, historyDuration, historyPosition, 0L, historyProgress,
            )
            setUrl(item.url)
            setDurationMs(historyDuration[item.url] ?: 0L)
        },
    )
}

/**
 * Clears the saved listening positions and the per-link maps, link and duration that mirror them.
 * The controller stays connected, so playback can go on.
 */
@Composable
internal fun HistoryFooter(
    sharedPref: SharedPreferences,
    context: Context,
    strings: AppStrings,
    innerShape: RoundedCornerShape,
    resetHistoryDuration: () -> Unit,
    resetHistoryPosition: () -> Unit,
    resetMediaController: () -> Unit,
    resetUrl: () -> Unit,
    resetDurationMs: () -> Unit,
    resetHistoryProgress: () -> Unit,
) {
    // clear() empties the whole file that sharedPref points to, not only the position keys, and it
    // runs before the in-memory resets. The maps, link and duration are reset next so the screen
    // matches the empty file, and the toast confirms.
    OutlinedButton(
        onClick = {
            sharedPref.edit().clear().apply()
            resetHistoryDuration()
            resetHistoryPosition()
            resetHistoryProgress()
            resetUrl()
            resetDurationMs()
            Toast.makeText(context, strings.historyCleared, Toast.LENGTH_SHORT).show()
        },
        modifier = Modifier.fillMaxWidth(),
        shape = innerShape,
    ) {
        Text(strings.clearHistory)
    }
}

/** The last row: the footer line on no background of its own. */
@Composable
internal fun ClearCard(strings: AppStrings) {
    // Centred, small and muted, full width with 8 dp above and below.
    Text(
        text = strings.footer,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
internal fun PlayerScreenLabel(strings: AppStrings) {
    Text(strings.linkLabel)
}

@Composable
internal fun PlayerScreenPlaceholder(strings: AppStrings) {
    Text(strings.linkPlaceholder)
}

@Composable
internal fun PasteButtonLabel(strings: AppStrings) {
    Text(strings.paste)
}

@Composable
internal fun PlayIconContent(strings: AppStrings) {
    Icon(Icons.Default.PlayArrow, contentDescription = strings.play)
}

@Composable
internal fun PlayPauseIcon(strings: AppStrings, isPlaying: MutableState<Boolean>) {
    // The icon shows the action a tap would take: bars while playing, the arrow otherwise.
    if (isPlaying.value) {
        // Two bars, as the core icon set has no pause glyph.
        Row(
            modifier = Modifier.semantics { contentDescription = strings.pause },
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The bars use LocalContentColor, so they take the surrounding content colour as an
            // Icon would.
            repeat(2) { Box(Modifier.size(width = 5.dp, height = 18.dp).background(LocalContentColor.current)) }
        }
    } else {
        Icon(Icons.Default.PlayArrow, contentDescription = strings.play)
    }
}

/**
 * The seek buttons show text labels rather than glyphs.
 */
@Composable
internal fun SeekBackIcon(strings: AppStrings) {
    Text(strings.seekBack, style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun SeekForwardIcon(strings: AppStrings) {
    Text(strings.seekForward, style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun StopIcon(strings: AppStrings) {
    // A filled 16 dp square in the content colour, described for screen readers with the
    // saveAndStop text.
    Box(
        Modifier.size(16.dp)
            .background(LocalContentColor.current)
            .semantics { contentDescription = strings.saveAndStop }
    )
}

/**
 * Decorative: with a null description, screen readers skip it. The tint is primaryContainer's
 * content colour.
 */
@Composable
internal fun historyRowIcon() {
    Icon(
        Icons.Default.PlayArrow,
        contentDescription = null,
        modifier = Modifier.padding(10.dp),
        tint = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}

/**
 * Also has a null description, so it is not announced.
 */
@Composable
internal fun historyRowDeleteIcon() {
    Icon(Icons.Default.Delete, contentDescription = null)
}
