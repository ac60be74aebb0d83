// Stand-in for ExoPlayer 2 with its IMA extension, which no registry here serves: only what the app
// calls. It decodes nothing; it keeps what the app hands it.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player

class PlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Only stores the player; ExoPlayer's view also binds its surface and controls to it.
     */
    var player: Player? = null
}
