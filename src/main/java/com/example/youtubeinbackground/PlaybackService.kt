/*
 * Runs the player as a media session service. onCreate builds one ExoPlayer and wraps it in a
 * MediaSession, onGetSession hands that session to each controller that connects, and onDestroy
 * releases both. The session callback restores each item's stream uri before the player receives
 * it.
 */
package com.example.youtubeinbackground

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Holds the ExoPlayer in a media session, so playback goes on while the activity is in the
 * background. MainActivity's MediaController connects to it.
 */
class PlaybackService : MediaSessionService() {
    /**
     * Null before onCreate and after onDestroy.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        // An item that already has a uri keeps it; otherwise the request metadata's uri is used.
        mediaSession = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                // A controller's items arrive without their uri, so it is rebuilt from the
                // request metadata that extractAndPlay fills.
                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>,
                ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
                    mediaItems.map { item ->
                        item.buildUpon()
                            .setUri(item.localConfiguration?.uri ?: item.requestMetadata.mediaUri)
                            .build()
                    }.toMutableList()
                )
            })
            .build()
    }

    /**
     * Every controller gets the same session, and so the same player.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            // The player is released first, then the session; the service owns both.
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
