package com.pelridor.tv

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoPlayActivityTest {
    /**
     * setup() runs create, start and resume, so the player is built and playing before a test
     * inspects it.
     */
    private fun start(url: String) = Robolectric.buildActivity(
        VideoPlayActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity::class.java).putExtra("live_url", url)
    ).setup()

    private fun touchDown(view: View) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))

    @Test
    fun playsHlsWithAdsOverThePlayerViewAndPausesWithTheActivity() {
        val controller = start("http://localhost:8080/live/stream.m3u8")
        val activity = controller.get()
        val player = activity.playerView.player as SimpleExoPlayer
        // The content source is wrapped in an AdsMediaSource, so the HLS source is reached through
        // contentMediaSource.
        val ads = player.mediaSource as AdsMediaSource
        assertEquals(Uri.parse("http://localhost:8080/live/stream.m3u8"), (ads.contentMediaSource as HlsMediaSource).uri)
        assertSame(activity.playerView, ads.adViewProvider)
        // The IMA loader must have been given this very player.
        assertSame(player, ads.adsLoader.getPlayer())
        assertTrue(player.listeners.contains(activity))
        assertTrue(player.playWhenReady)

        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        controller.pause()
        // play() sets playback on again while the activity is paused, so the assert after stop()
        // shows that stop pauses on its own.
        player.play()
        controller.stop()
        assertFalse(player.playWhenReady)
        controller.destroy()
        // destroy must release the player, which clears its mediaSource, and the loader, which
        // forgets its player.
        assertNull(player.mediaSource)
        assertNull(ads.adsLoader.getPlayer())
    }

    @Test
    fun mpdUrlPlaysDash() {
        // The query string follows .mpd, so DASH must be chosen even though the URL does not end
        // with .mpd.
        val activity = start("http://localhost:8080/live/manifest.mpd?quality=hd").get()
        val ads = (activity.playerView.player as SimpleExoPlayer).mediaSource as AdsMediaSource
        assertEquals(Uri.parse("http://localhost:8080/live/manifest.mpd?quality=hd"), (ads.contentMediaSource as DashMediaSource).uri)
    }

    @Test
    fun touchDownTogglesTheCloseButtonWhichGoesBack() {
        val activity = start("http://localhost:8080/live/stream.m3u8").get()
        val frame = activity.findViewById<View>(R.id.frame_view)
        assertEquals(View.VISIBLE, activity.back.visibility)
        // Each ACTION_DOWN flips the back button, while the ACTION_UP between the two downs must
        // leave it unchanged.
        touchDown(frame)
        assertEquals(View.GONE, activity.back.visibility)
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(View.GONE, activity.back.visibility)
        touchDown(frame)
        assertEquals(View.VISIBLE, activity.back.visibility)
        activity.back.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeButtonStartsHiddenOnTv() {
        // Must precede building the activity, which reads the UI mode during setup.
        tv()
        val activity = start("http://localhost:8080/live/stream.m3u8").get()
        assertEquals(View.GONE, activity.back.visibility)
    }
}

/** Makes the device a television, as UiModeManager reports it. */
fun tv() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
