// Stand-in for ExoPlayer 2 with its IMA extension, which no registry here serves: only what the app
// calls. It decodes nothing; it keeps what the app hands it.
package com.google.android.exoplayer2.ext.ima

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.Player

/**
 * Only keeps adTagUri; the real loader requests ads from it.
 */
class ImaAdsLoader(context: Context, val adTagUri: Uri) {
    private var player: Player? = null

    fun setPlayer(player: Player?) {
        this.player = player
    }

    fun getPlayer() = player

    fun release() {
        player = null
    }
}
