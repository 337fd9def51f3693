/*
 * Renders the playback controls card: a title, a seek slider with position and duration labels,
 * and a row of seek-back, play/pause, seek-forward and stop buttons. The caller owns all playback
 * state and passes it in as Compose state holders, so this class only reads and writes them.
 * Dragging the slider records a preview position and a seeking flag. Only releasing it sends a
 * seek to the media controller. Play and stop hand off to handlePlayAction and
 * saveCurrentPosition, which receive the current URL, duration and history maps.
 */
package com.example.youtubeinbackground

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

/**
 * State holders are read when composing or clicking, so they stay current. isExtracting and
 * selectedQualityOption are plain values, fixed when the instance is built, so the caller must
 * rebuild it to change them.
 */
internal class PlayerControlsColumnContent(
    private val strings: AppStrings,
    private val isSeekingState: MutableState<Boolean>,
    private val seekPreviewMsState: MutableLongState,
    private val currentPositionMsState: MutableLongState,
    private val durationMsState: MutableLongState,
    private val mediaControllerState: MutableState<MediaController?>,
    private val innerShape: RoundedCornerShape,
    private val isExtracting: Boolean,
    private val context: Context,
    private val sharedPref: SharedPreferences,
    private val onPlayClick: (String, MediaController?, AudioQuality) -> Unit,
    private val selectedQualityOption: AudioQuality,
    private val urlState: MutableState<String>,
    private val historyDuration: SnapshotStateMap<String, Long>,
    private val historyPosition: SnapshotStateMap<String, Long>,
    private val historyProgress: SnapshotStateMap<String, Float>,
    private val isPlayingState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        elevatedCardScope: ColumnScope
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = strings.controlsTitle, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            // While the slider is being dragged, show the preview position instead of the playback position
            val displayedPositionMs = if (isSeekingState.value) {
                seekPreviewMsState.longValue
            } else currentPositionMsState.longValue
            // Progress is the shown position as a fraction of duration, clamped to 0..1. For
            // example, 45,000 ms of 180,000 ms gives 0.25. A zero duration yields 0 instead of
            // dividing by zero.
            val progress = if (durationMsState.longValue > 0L) {
                (displayedPositionMs.toFloat() / durationMsState.longValue.toFloat()).coerceIn(0f, 1f)
            } else 0f
            // The slider is disabled until a positive duration is known.
            Slider(
                value = progress,
                onValueChange = { p ->
                    if (durationMsState.longValue > 0L) {
                        // The seeking flag is raised before the preview is written, so the label
                        // and thumb follow the finger instead of incoming playback positions.
                        isSeekingState.value = true
                        // Converts the fraction back to milliseconds. A drag to 0.25 of 180,000 ms
                        // previews 45,000 ms.
                        seekPreviewMsState.longValue = (durationMsState.longValue.toFloat() * p).toLong()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = durationMsState.longValue > 0L,
                onValueChangeFinished = {
                    val mc = mediaControllerState.value
                    if (mc != null && durationMsState.longValue > 0L) {
                        // The seek is sent once, on release, not on every drag step. If no
                        // controller is present, the preview is dropped.
                        mc.seekTo(seekPreviewMsState.longValue)
                        // Writing the position immediately keeps the thumb at the released spot
                        // until the next position update arrives. The seeking flag is cleared in
                        // every case, so the display goes back to playback position.
                        currentPositionMsState.longValue = seekPreviewMsState.longValue
                    }
                    isSeekingState.value = false
                }
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The left label shows the drag preview while seeking. Both labels go through
                // formatMs.
                Text(text = formatMs(displayedPositionMs), style = MaterialTheme.typography.labelMedium)
                Text(text = formatMs(durationMsState.longValue), style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Seeks back 30 seconds through seekBy, using whatever controller is current,
                // which may be null.
                OutlinedIconButton(
                    onClick = { seekBy(mediaControllerState.value, -30_000L) },
                    modifier = Modifier.size(56.dp),
                    shape = innerShape
                ) { SeekBackIcon(strings) }
                // Disabled while extracting. The controller, URL and duration are read at click
                // time and passed to handlePlayAction with the selected quality and history maps.
                FilledIconButton(
                    onClick = {
                        handlePlayAction(
                            context, strings, onPlayClick, selectedQualityOption,
                            mediaControllerState.value, urlState.value, sharedPref, historyDuration,
                            historyPosition, durationMsState.longValue, historyProgress
                        )
                    },
                    modifier = Modifier.size(64.dp),
                    shape = innerShape,
                    enabled = !isExtracting
                ) { PlayPauseIcon(strings, isPlayingState) }
                OutlinedIconButton(
                    onClick = { seekBy(mediaControllerState.value, 30_000L) },
                    modifier = Modifier.size(56.dp),
                    shape = innerShape
                ) { SeekForwardIcon(strings) }
                // The position is saved with the final flag set to true before stop() is called,
                // so the save reads the controller while it is still playing.
                OutlinedIconButton(
                    onClick = {
                        saveCurrentPosition(
                            sharedPref, historyDuration, historyPosition, context, strings,
                            mediaControllerState.value, urlState.value, durationMsState.longValue, historyProgress, true
                        )
                        mediaControllerState.value?.stop()
                    },
                    modifier = Modifier.size(56.dp),
                    shape = innerShape
                ) { StopIcon(strings) }
            }
        }
    }
}
