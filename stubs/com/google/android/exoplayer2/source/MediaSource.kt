// Stand-in for ExoPlayer 2 with its IMA extension, which no registry here serves: only what the app
// calls. It decodes nothing; it keeps what the app hands it.
package com.google.android.exoplayer2.source

/**
 * Empty, unlike ExoPlayer's MediaSource.
 */
interface MediaSource

interface MediaSourceEventListener
