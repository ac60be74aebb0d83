// Stand-in for ExoPlayer 2 with its IMA extension, which no registry here serves: only what the app
// calls. It decodes nothing; it keeps what the app hands it.
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.source.MediaSource

interface Player {
    interface EventListener
}

class SimpleExoPlayer : Player {
    val listeners = mutableListOf<Player.EventListener>()
    var playWhenReady = false
    var mediaSource: MediaSource? = null
        private set

    fun addListener(listener: Player.EventListener) {
        listeners += listener
    }

    /**
     * Only records the source and ignores both flags. ExoPlayer's prepare starts loading the
     * media.
     */
    fun prepare(mediaSource: MediaSource, resetPosition: Boolean, resetState: Boolean) {
        this.mediaSource = mediaSource
    }

    fun play() {
        playWhenReady = true
    }

    fun pause() {
        playWhenReady = false
    }

    fun release() {
        pause()
        mediaSource = null
    }
}

object ExoPlayerFactory {
    fun newSimpleInstance(context: Context) = SimpleExoPlayer()
}
