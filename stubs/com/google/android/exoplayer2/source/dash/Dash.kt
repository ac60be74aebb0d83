// Stand-in for ExoPlayer 2 with its IMA extension, which no registry here serves: only what the app
// calls. It decodes nothing; it keeps what the app hands it.
package com.google.android.exoplayer2.source.dash

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.upstream.DataSource

interface DashChunkSource {
    interface Factory
}

class DefaultDashChunkSource {
    class Factory(dataSourceFactory: DataSource.Factory) : DashChunkSource.Factory
}

class DashMediaSource(val uri: Uri) : MediaSource {
    class Factory(chunkSourceFactory: DashChunkSource.Factory, manifestDataSourceFactory: DataSource.Factory?) {
        /**
         * Ignores the handler and listener and fetches no manifest, whereas ExoPlayer's source
         * loads the DASH manifest.
         */
        fun createMediaSource(uri: Uri, handler: Handler?, listener: MediaSourceEventListener?) = DashMediaSource(uri)
    }
}
