/*
 * Shows a YouTube player filling the screen and cues the video whose id the launching intent
 * carries. onCreate creates the player view and starts its initialization with this activity as
 * the callback; on success the video is cued rather than started, unless the player came back
 * restored.
 */
package com.syleria.activities

import android.os.Bundle
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView

/**
 * Plays an app's YouTube video (the extra named by YouTubeExtras.getExtraVideoId()).
 */
class YouTubeActivity : YouTubeFailureRecoveryActivity() {
    private lateinit var playerView: YouTubePlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerView = YouTubePlayerView(this)
        setContentView(playerView)
        playerView.initialize("YOUR_YOUTUBE_DEVELOPER_KEY", this)
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, wasRestored: Boolean) {
        // After a restore the player already holds its video, so cueing happens only on a fresh
        // start.
        if (!wasRestored) {
            player.cueVideo(intent.getStringExtra(YouTubeExtras.getExtraVideoId()))
        }
    }

    override fun getYouTubePlayerProvider(): YouTubePlayer.Provider = playerView

    object YouTubeExtras {
        @JvmStatic
        fun getExtraVideoId(): String = "video_id"
    }
}
