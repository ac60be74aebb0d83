// Stand-in for ExoPlayer 2 with its IMA extension, which no registry here serves: only what the app
// calls. It decodes nothing; it keeps what the app hands it.
package com.google.android.exoplayer2.source.ads

import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Inserts no ads and ignores dataSourceFactory, unlike ExoPlayer's.
 */
class AdsMediaSource(
    val contentMediaSource: MediaSource,
    dataSourceFactory: DataSource.Factory,
    val adsLoader: ImaAdsLoader,
    val adViewProvider: PlayerView
) : MediaSource
