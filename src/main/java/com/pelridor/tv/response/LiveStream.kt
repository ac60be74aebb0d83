/*
 * Gson target for the live-stream answer; the URL may be absent.
 */
package com.pelridor.tv.response

data class LiveStream(val streamingUrl: String?)
