// Stand-in for ExoPlayer 2 with its IMA extension, which no registry here serves: only what the app
// calls. It decodes nothing; it keeps what the app hands it.
package com.google.android.exoplayer2.source.hls

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.upstream.DataSource

class HlsMediaSource(val uri: Uri) : MediaSource {
    class Factory(dataSourceFactory: DataSource.Factory) {
        /**
         * Only keeps the uri; ExoPlayer's source fetches and parses the playlist.
         */
        fun createMediaSource(uri: Uri, handler: Handler?, listener: MediaSourceEventListener?) = HlsMediaSource(uri)
    }
}
