/*
 * Drives MainActivity through Robolectric against a local mock backend. Each test builds the
 * activity, then pumps the main looper until Retrofit's main-thread callbacks and the image load
 * have changed the views. It then checks visibilities, recorded requests, toasts and started
 * intents. The dispatcher reads the promo body and status from fields that a test may change
 * before it builds the activity. That way one fixture covers success, HTTP error, an empty image
 * list and a missing adsHtml.
 */
package com.pelridor.tv

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.pelridor.tv.utils.Global
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** MainActivity against MockWebServer on the port of the base_url setting, serving stubs/backend's answers. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    /**
     * JUnit makes a new instance per test, so this is reread each time and one test's edits never
     * reach another.
     */
    private var promo = File("stubs/backend/promo-image").readText()
    /**
     * A test sets this to 500 to make the promo request fail with an HTTP status rather than a
     * network error.
     */
    private var promoStatus = 200

    @Before
    fun startServer() {
        server.setDispatcher(object : Dispatcher() {
            // Runs on MockWebServer's thread. Any path other than the two endpoints, such as an
            // image URL from the promo body, gets the PNG bytes.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/promo-image" -> MockResponse().setResponseCode(promoStatus).setBody(promo)
                "/live-stream" -> MockResponse().setBody(File("stubs/backend/live-stream").readText())
                else -> MockResponse().setBody(Buffer().write(File("stubs/backend/promo.png").readBytes()))
            }
        })
        // If another process holds port 8080, start throws and every test errors.
        server.start(8080)
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Polls every 20 ms and drains the main looper each round, so that posted callbacks run. After
     * 10 seconds check throws an IllegalStateException with "timed out".
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The promo screen once the promo and live answers have arrived and the image is shown. */
    private fun promoScreen(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drawable shows that the image arrived, and the click listener shows that the
        // live-stream answer was handled; both must hold.
        await { activity.promoteIv.drawable != null && activity.goBtn.hasOnClickListeners() }
        // One more drain runs tasks posted during the last check, such as the stub banner's
        // failure answer that later asserts read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun assertRevealed(activity: MainActivity) {
        assertEquals(View.GONE, activity.progressBar.visibility)
        assertEquals(View.VISIBLE, activity.goBtn.visibility)
        assertEquals(View.VISIBLE, activity.rlWebView.visibility)
        assertEquals(View.VISIBLE, activity.publisherAdView.visibility)
    }

    /**
     * Hides the content first, so that only event can make assertRevealed pass. Without this
     * reset, the earlier reveal by the banner failure would already satisfy it.
     */
    private fun assertRevealedBy(activity: MainActivity, event: () -> Unit) {
        activity.progressBar.visibility = View.VISIBLE
        activity.goBtn.visibility = View.GONE
        activity.rlWebView.visibility = View.GONE
        event()
        shadowOf(Looper.getMainLooper()).idle()
        assertRevealed(activity)
    }

    @Test
    fun promoAnswerFillsTheScreenAndGoToLiveOpensTheStream() {
        val activity = promoScreen()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // takeRequest blocks until a request is recorded. Bounding the list by requestCount reads
        // just the requests already made, without waiting.
        val paths = List(server.requestCount) { server.takeRequest().path }
        assertTrue(paths.contains("/promo.png"))
        assertFalse(paths.contains("/second-promo.png"))
        assertEquals("http://localhost:8080/vast.xml", Global.vastUrl)
        assertTrue(shadowOf(activity.webView).lastLoadData.data.contains("<a href=\"http://localhost:8080/offer\">"))

        val banner = activity.publisherAdView
        assertEquals(activity.clMain, banner.parent)
        assertEquals("stub-banner-unit", banner.adUnitId)
        // The banner must be constrained to the bottom of clMain.
        assertEquals(activity.clMain.id, (banner.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom)
        // The stand-in serves no ad: the failure is shown and reveals the content.
        assertEquals("No ad served for stub-banner-unit", ShadowToast.getTextOfLatestToast())
        assertRevealed(activity)

        activity.goBtn.performClick()
        // Robolectric only records the intent; nothing is really launched.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayActivity::class.java.name, started.component!!.className)
        assertEquals("http://localhost:8080/live/stream.m3u8", started.getStringExtra("live_url"))
    }

    @Test
    fun unsuccessfulAnswerLeavesTheSplashInLandscapeOnTv() {
        promoStatus = 500
        // Must run before the activity is built, so that its creation sees television mode.
        tv()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The stub MobileAds keeps the last configuration it was given, so this reads back what
        // the activity registered.
        assertEquals(listOf("YOUR_TEST_DEVICE_ID"), MobileAds.getRequestConfiguration().testDeviceIds)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        val end = System.currentTimeMillis() + 1_000
        // Needs exactly one request and at least one second elapsed, so a delayed reveal would
        // still be caught. A count of 1 means /live-stream was never requested.
        await { server.requestCount == 1 && System.currentTimeMillis() > end }
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        assertEquals(View.GONE, activity.goBtn.visibility)
        assertEquals(View.GONE, activity.rlWebView.visibility)
        assertEquals(4, activity.clMain.childCount)
    }

    @Test
    fun networkFailureIsLoggedAndShownInPlaceOfTheSplash() {
        // With the server down the connection is refused, which is an I/O failure rather than an
        // HTTP status.
        server.shutdown()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the activity to log under the empty tag. The toast must then carry that first
        // logged message.
        await { ShadowLog.getLogsForTag("").isNotEmpty() }
        assertEquals(View.GONE, activity.progressBar.visibility)
        assertEquals(ShadowLog.getLogsForTag("")[0].msg, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun promoWithoutImagesStillOffersTheLiveStream() {
        // (?s) lets .* span lines, so everything from the first [ to the last ] becomes an empty
        // array. For example, {"data": [{"imageUrl": "a"}]} turns into {"data": []}.
        promo = promo.replace(Regex("(?s)\\[.*]"), "[]")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { activity.goBtn.hasOnClickListeners() }
        assertRevealed(activity)
    }

    @Test
    fun missingAdsHtmlIsToldInAToast() {
        // Without (?s), .* stops at the line end, so the adsHtml key and the rest of its line are
        // replaced by a null value.
        promo = promo.replace(Regex("\"adsHtml\".*"), "\"adsHtml\": null")
        promoScreen()
        assertTrue(ShadowToast.showedToast("Ads Html is null"))
    }

    @Test
    fun webAdRevealsTheContentClosesAndOpensItsLinksElsewhere() {
        val activity = promoScreen()
        val client = shadowOf(activity.webView).webViewClient
        // Calls the client's callback directly, since Robolectric's WebView loads no page.
        assertRevealedBy(activity) { client.onPageFinished(activity.webView, "about:blank") }

        // A true result means the WebView itself does not navigate; the link goes out as an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "http://localhost:8080/offer"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("http://localhost:8080/offer"), opened.data)
        // From here, startActivity throws when no activity resolves the intent. The market: link
        // must therefore be handled without a crash and still return true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "market://details?id=tv"))

        activity.closeWebView.performClick()
        assertEquals(View.GONE, activity.rlWebView.visibility)
    }

    @Test
    fun loadedBannerRevealsTheContentAndAClosedOneIsDestroyed() {
        val activity = promoScreen()
        val banner: AdView = activity.publisherAdView
        // Invokes the listener that the activity set, because the stub banner never reports a
        // loaded ad itself.
        assertRevealedBy(activity) { banner.adListener!!.onAdLoaded() }
        banner.adListener!!.onAdClosed()
        assertTrue(banner.destroyed)
    }
}
