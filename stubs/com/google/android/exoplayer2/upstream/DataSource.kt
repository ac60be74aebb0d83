// Stand-in for ExoPlayer 2 with its IMA extension, which no registry here serves: only what the app
// calls. It decodes nothing; it keeps what the app hands it.
package com.google.android.exoplayer2.upstream

import android.content.Context

interface DataSource {
    interface Factory
}

interface HttpDataSource {
    interface Factory : DataSource.Factory
}

interface TransferListener

class DefaultBandwidthMeter : TransferListener

/**
 * Reads nothing and ignores every argument, unlike ExoPlayer's factory.
 */
class DefaultDataSourceFactory(
    context: Context,
    listener: TransferListener?,
    baseDataSourceFactory: DataSource.Factory
) : DataSource.Factory

class DefaultHttpDataSourceFactory(userAgent: String, listener: TransferListener?) : HttpDataSource.Factory
