/*
 * Renders the main body of the player screen: either the settings screen or a scrolling column of
 * cards made of a header, playback controls, a seek bar, an optional error, footer info, the
 * history list, a history footer and a clear card. The class is built with every state holder and
 * callback its caller owns. Invoking it as a composable with the scaffold's inner padding chooses
 * the screen from the current-screen holder. Cards that write playback state get the mutable
 * holders themselves, while display-only cards get plain values read during this composition.
 * History cards and the history footer instead get small setter and reset lambdas that assign
 * through local delegated variables.
 */
package com.example.youtubeinbackground

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

/**
 * Constructor values fall into two kinds: plain values, fixed for this instance, and shared
 * snapshot holders (MutableState, MutableLongState, SnapshotStateMap), where a write from any card
 * recomposes every composable that reads that holder.
 */
internal class PlayerScreenInnerContent(
    private val strings: AppStrings,
    private val language: AppLanguage,
    private val defaultQuality: AudioQuality,
    private val cardShape: RoundedCornerShape,
    private val innerShape: RoundedCornerShape,
    private val onLanguageChange: (AppLanguage) -> Unit,
    private val onDefaultQualityChange: (AudioQuality) -> Unit,
    private val onClearHistory: () -> Unit,
    private val context: Context,
    private val showPastePlayButtonDelegate: MutableState<Boolean>,
    private val clipboardManager: ClipboardManager,
    private val isExtracting: Boolean,
    private val sharedPref: SharedPreferences,
    private val onPlayClick: (String, MediaController?, AudioQuality) -> Unit,
    private val selectedQualityOption: AudioQuality,
    private val displayedTitle: String,
    private val showLoading: Boolean,
    private val lastExtractionError: String,
    private val history: List<HistoryItem>,
    private val onDeleteHistoryItem: (HistoryItem) -> Unit,
    private val currentScreenDelegate: MutableState<AppScreen>,
    private val urlDelegate: MutableState<String>,
    private val mediaControllerDelegate: MutableState<MediaController?>,
    private val historyDuration: SnapshotStateMap<String, Long>,
    private val historyPosition: SnapshotStateMap<String, Long>,
    private val durationMsDelegate: MutableLongState,
    private val historyProgress: SnapshotStateMap<String, Float>,
    private val isBufferingDelegate: MutableState<Boolean>,
    private val isPlayingDelegate: MutableState<Boolean>,
    private val isSeekingDelegate: MutableState<Boolean>,
    private val seekPreviewMsDelegate: MutableLongState,
    private val currentPositionMsDelegate: MutableLongState
) {
    // The operator lets callers write content(innerPadding) as if this were a composable function;
    // the padding is applied to whichever screen is shown so content stays clear of the scaffold's
    // bars.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Reading the screen through the delegate subscribes this composable to it, so switching
        // between settings and the player recomposes here and swaps the whole body.
        val currentScreen by currentScreenDelegate
        // These are vars so the lambdas further down can assign through them, which writes
        // straight into the caller's holders.
        var url by urlDelegate
        var mediaController by mediaControllerDelegate
        var durationMs by durationMsDelegate
        // Read once per composition and passed on as plain booleans, so ControlsCard sees the
        // current values but cannot change them.
        val isBuffering by isBufferingDelegate
        val isPlaying by isPlayingDelegate

        if (currentScreen == AppScreen.SETTINGS) {
            // The clear-history callback is wrapped so the caller's handler runs first, followed
            // by a short toast with the localized confirmation text.
            SettingsScreen(
                strings = strings,
                language = language,
                defaultQuality = defaultQuality,
                cardShape = cardShape,
                innerShape = innerShape,
                onLanguageChange = onLanguageChange,
                onDefaultQualityChange = onDefaultQualityChange,
                onClearHistory = { onClearHistory(); Toast.makeText(context, strings.historyCleared, Toast.LENGTH_SHORT).show() },
                modifier = Modifier.fillMaxSize().padding(innerPadding)
            )
        } else {
            // Content padding is 16dp horizontally and 10dp vertically, and consecutive cards are
            // spaced 12dp apart.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(16.dp, 10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Header
                item {
                    // Receives the holders themselves, so the header's remembered click lambdas
                    // read the current link, controller and duration.
                    HeaderCard(
                        strings = strings,
                        cardShape = cardShape,
                        innerShape = innerShape,
                        showPastePlayButton = showPastePlayButtonDelegate,
                        url = urlDelegate,
                        clipboardManager = clipboardManager,
                        context = context,
                        isExtracting = isExtracting,
                        sharedPref = sharedPref,
                        playClick = onPlayClick,
                        selectedQualityOption = selectedQualityOption,
                        mediaController = mediaControllerDelegate,
                        historyDuration = historyDuration,
                        historyPosition = historyPosition,
                        durationMs = durationMsDelegate,
                        historyProgress = historyProgress
                    )
                }

                // Playback controls
                item {
                    // Takes only values, so it recomposes whenever buffering, playing, extracting
                    // or the title changes, without any way to write them.
                    ControlsCard(
                        strings = strings,
                        cardShape = cardShape,
                        isBuffering = isBuffering,
                        isPlaying = isPlaying,
                        isExtracting = isExtracting,
                        displayedTitle = displayedTitle,
                        showLoading = showLoading
                    )
                }

                // Seek bar
                item {
                    // Gets the holders rather than their values so dragging can update the seek
                    // preview and position, and a replay can set the link, duration and playing
                    // flag the other cards read.
                    SeekBarCard(
                        strings = strings,
                        cardShape = cardShape,
                        isSeeking = isSeekingDelegate,
                        seekPreviewMs = seekPreviewMsDelegate,
                        currentPositionMs = currentPositionMsDelegate,
                        durationMs = durationMsDelegate,
                        mediaController = mediaControllerDelegate,
                        innerShape = innerShape,
                        isExtracting = isExtracting,
                        context = context,
                        sharedPref = sharedPref,
                        playClick = onPlayClick,
                        selectedQualityOption = selectedQualityOption,
                        url = urlDelegate,
                        historyDuration = historyDuration,
                        historyPosition = historyPosition,
                        historyProgress = historyProgress,
                        isPlaying = isPlayingDelegate
                    )
                }

                // Error message if any
                if (lastExtractionError.isNotBlank()) {
                    // Only added when the message has non-whitespace text, so an empty or blank
                    // error string leaves no card in the list.
                    item {
                        // Gets the clipboard manager and context along with the error message.
                        ErrorCard(
                            cardShape = cardShape,
                            clipboardManager = clipboardManager,
                            lastExtractionError = lastExtractionError,
                            context = context,
                            strings = strings,
                            innerShape = innerShape
                        )
                    }
                }

                // Always shown, between the player cards and the history section.
                item {
                    FooterInfo(strings = strings)
                }

                // History section with individual items, keyed by URL
                if (history.isEmpty()) {
                    // A single placeholder stands in for the list when there is no history, so the
                    // section never appears blank.
                    item {
                        EmptyHistoryItem(cardShape = cardShape, strings = strings)
                    }
                } else {
                    // Keying by URL lets each card keep its state when entries are deleted or
                    // reordered. LazyColumn needs unique keys, so the history must never hold two
                    // items with the same url.
                    items(
                        count = history.size,
                        key = { index -> history[index].url }
                    ) { index: Int ->
                        val item = history[index]
                        // Receives the controller value read during this composition, not its
                        // holder, plus setters that write the link and duration through the
                        // delegated vars above.
                        HistoryItemCard(
                            item = item,
                            historyProgress = historyProgress,
                            historyDuration = historyDuration,
                            historyPosition = historyPosition,
                            onDeleteHistoryItem = onDeleteHistoryItem,
                            sharedPref = sharedPref,
                            context = context,
                            strings = strings,
                            playClick = onPlayClick,
                            selectedQualityOption = selectedQualityOption,
                            mediaController = mediaController,
                            setUrl = { url = it },
                            setDurationMs = { durationMs = it }
                        )
                    }
                }

                // History footer
                item {
                    // The reset lambdas empty the three per-URL maps, drop the controller
                    // reference from its holder, set the link to an empty string and the duration
                    // to zero, which the other cards then read on their next recomposition.
                    HistoryFooter(
                        sharedPref = sharedPref,
                        context = context,
                        strings = strings,
                        innerShape = innerShape,
                        resetHistoryDuration = { historyDuration.clear() },
                        resetHistoryPosition = { historyPosition.clear() },
                        resetMediaController = { mediaController = null },
                        resetUrl = { url = "" },
                        resetDurationMs = { durationMs = 0L },
                        resetHistoryProgress = { historyProgress.clear() }
                    )
                }

                // Last item in the column, placed after the history footer.
                item {
                    ClearCard(strings = strings)
                }
            }
        }
    }
}
