/*
 * Runs a splash screen that fetches promo data over the network and builds the screen from it: a
 * promo image, a banner ad, an HTML ad in a WebView and a button into live playback.
 * setBackgroundImage starts the chain. Its success callback creates the banner, loads the HTML ad
 * and then asks for the stream URL, which arms the button to open VideoPlayActivity. The progress
 * bar doubles as a one-shot flag. Whichever banner or WebView callback reports first, loaded or
 * failed, calls showViews, which swaps the spinner for the button, the WebView box and the banner.
 * Views are bound in setupUi before any network call, so every callback can use them.
 */
package com.pelridor.tv

import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.pelridor.tv.network.NetworkApi
import com.pelridor.tv.response.LiveStream
import com.pelridor.tv.response.PromoData
import com.pelridor.tv.response.PromoImage
import com.pelridor.tv.utils.Global
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

import java.util.Arrays

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    private lateinit var networkApi: NetworkApi
    /**
     * Set only from the promo response, to the first image or to an empty PromoImage(null).
     */
    lateinit var promoImage: PromoImage

    lateinit var goBtn: ImageButton
    /**
     * Assigned only when the stream response succeeds. The go button's click listener is attached
     * in that same callback, so it never reads this before assignment.
     */
    lateinit var videoUrl: String
    lateinit var webView: WebView
    lateinit var closeWebView: ImageView
    lateinit var rlWebView: RelativeLayout
    lateinit var progressBar: ProgressBar
    lateinit var promoteIv: ImageView
    var count = 0
    lateinit var clMain: ConstraintLayout
    /**
     * Built in code by setupPublisherAdView rather than taken from the layout. showViews touches
     * it, so it must exist before any WebView or ad callback reaches showViews.
     */
    lateinit var publisherAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_ad_layout)

        networkApi = NetworkApi.create(this)

        MobileAds.initialize(this) {}
        // setupUi must run before setBackgroundImage, because the network callbacks write to the
        // lateinit views it binds, and reading them unbound would throw.
        setupUi()
        setBackgroundImage()
    }

    override fun onStart() {
        super.onStart()
        // Landscape on TV devices, portrait everywhere else
        val uiModeManager =
            getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Set on every start, so returning to the activity re-applies the choice for the current
        // UI mode.
        requestedOrientation =
            if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    }

    private fun setupUi() {
        promoteIv = findViewById(R.id.promote_iv)
        goBtn = findViewById(R.id.btnGoToLive)
        webView = findViewById(R.id.wvAd)
        closeWebView = findViewById(R.id.ivCloseWebView)
        rlWebView = findViewById(R.id.rlWebView)
        progressBar = findViewById(R.id.pbSplash)
        clMain = findViewById(R.id.clMain)

        // Start state shows only the spinner. The button and WebView box stay hidden until
        // showViews runs, and showViews reads the spinner's visibility to tell that it has not run
        // yet.
        rlWebView.visibility = View.GONE
        goBtn.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        // Closing hides only the WebView box; the banner and button stay.
        closeWebView.setOnClickListener {
            rlWebView.visibility = View.GONE
        }

        val testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID")
        val configuration =
            RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)

        MobileAds
            .initialize(this) {
                Log.d("Ad Status::", "$it")
            }
    }

    private fun setBackgroundImage() {
        networkApi.getPromoImage().enqueue(object : Callback<PromoData> {
            override fun onResponse(
                call: Call<PromoData>,
                response: Response<PromoData>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    val promoData: PromoData = response.body()!!
                    // Only the first promo image is used. Without one, no image is shown and the
                    // rest still loads.
                    promoImage = promoData.promoImages?.data?.firstOrNull() ?: PromoImage(null)
                    Log.d("ResponseData::", "$promoData")
                    // The banner is created before initWebView because WebView callbacks call
                    // showViews, which reads publisherAdView. This order guarantees it is
                    // initialized by then.
                    setupPublisherAdView(promoData.adMobCode)

                    count += 1
                    Glide.with(applicationContext).load(promoImage.imageUrl).into(promoteIv)
                    // Kept in Global rather than in this activity; nothing here reads it.
                    Global.vastUrl = promoData.vastUrl
                    initWebView(promoData.adsHtml)
                    // The stream request starts only after the promo response succeeds, so a
                    // failed promo call leaves the button without a listener.
                    getVideoUrl(promoImage)
                }
            }

            override fun onFailure(call: Call<PromoData>, t: Throwable) {
                Log.d("", t.localizedMessage)
                // Nothing more arrives, so the splash gives way to the error.
                progressBar.visibility = View.GONE
                Toast.makeText(this@MainActivity, t.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun getVideoUrl(promoImage: PromoImage) {
        networkApi.getLiveStream().enqueue(object : Callback<LiveStream> {
            override fun onResponse(
                call: Call<LiveStream>,
                response: Response<LiveStream>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    videoUrl = response.body()!!.streamingUrl!!
                    // The listener is set here, not in setupUi. A tap before the stream arrives
                    // does nothing, and a tap afterwards passes videoUrl as the "live_url" extra.
                    goBtn.setOnClickListener {
                        startActivity(
                            Intent(
                                this@MainActivity,
                                VideoPlayActivity::class.java
                            ).putExtra("live_url", videoUrl)
                        )
                    }
                }
            }

            override fun onFailure(call: Call<LiveStream>, t: Throwable) {
                // Failure is only logged. showViews can still make the button visible, but it has
                // no click action.
                Log.d("", t.localizedMessage)
            }

        })
    }

    /**
     * Called from every banner and WebView outcome, but only the first call changes anything,
     * because later calls find the spinner GONE. For example, if the page finishes and then the
     * banner loads, the first call reveals the views and the second skips. runOnUiThread lets both
     * kinds of callback call it alike.
     */
    fun showViews() {
        if (progressBar.visibility != View.GONE) {
            runOnUiThread {
                progressBar.visibility = View.GONE
                goBtn.visibility = View.VISIBLE
                rlWebView.visibility = View.VISIBLE
                publisherAdView.visibility = View.VISIBLE
            }
        }
    }

    private fun setupPublisherAdView(adMobCode: String?) {
        publisherAdView = AdView(this)
        publisherAdView.setAdSize(AdSize.BANNER)
        publisherAdView.adUnitId = adMobCode
        // The view has no id from XML, and ConstraintSet addresses views only by id, so one is
        // generated.
        publisherAdView.id = View.generateViewId()
        val adRequest = AdRequest.Builder().build()

        publisherAdView.loadAd(adRequest)
        publisherAdView.visibility = View.VISIBLE
        // Added before cloning so the ConstraintSet includes this child when it is applied.
        clMain.addView(publisherAdView)

        ConstraintSet().also {
            it.clone(clMain)
            // With a match-constraint width the banner spans the parent between the 16 px start and
            // end margins and sits 24 px above the bottom.
            it.constrainWidth(publisherAdView.id, ConstraintSet.MATCH_CONSTRAINT)
            it.connect(publisherAdView.id, ConstraintSet.START, clMain.id, ConstraintSet.START, 16)
            it.connect(publisherAdView.id, ConstraintSet.END, clMain.id, ConstraintSet.END, 16)
            it.connect(publisherAdView.id, ConstraintSet.BOTTOM, clMain.id, ConstraintSet.BOTTOM, 24)
            it.applyTo(clMain)
        }

        publisherAdView.adListener = object : AdListener() {
            // A failed banner still calls showViews, so an ad error does not keep the spinner up.
            override fun onAdFailedToLoad(error: LoadAdError) {
                super.onAdFailedToLoad(error)
                Toast.makeText(this@MainActivity, error.message, Toast.LENGTH_SHORT).show()
                Log.d("ad::error::", "${error.message}")
                showViews()
            }

            override fun onAdClosed() {
                super.onAdClosed()
                // After destroy this AdView is not reused. Another banner needs a new
                // setupPublisherAdView call.
                publisherAdView.destroy()
            }

            // A loaded banner is one of the outcomes that can end the splash.
            override fun onAdLoaded() {
                super.onAdLoaded()
                Log.d("ad::", "loaded")
                count += 1
                showViews()
            }
        }
    }

    /**
     * Enables JavaScript and auto-opened windows for the ad HTML, and makes the background
     * transparent so the ad sits over the layout behind it.
     */
    private fun initWebView(adsHtml: String?) {
        val settingsOfWv = webView.settings
        settingsOfWv.pluginState = WebSettings.PluginState.ON_DEMAND
        settingsOfWv.javaScriptEnabled = true
        settingsOfWv.defaultTextEncodingName = "utf-8"
        settingsOfWv.javaScriptCanOpenWindowsAutomatically = true
        webView.setBackgroundColor(Color.TRANSPARENT);

        val webClient = WebClient()
        webView.webViewClient = webClient

        if (adsHtml != null) {
            // Unescapes quotes: a body arriving as <div class=\"ad\"> becomes <div class="ad">
            // before loading.
            val adHtml = adsHtml
                .replace("\\\"", "\"")
            runOnUiThread {
                webView.loadData(adHtml, "text/html; charset=utf-8", "UTF-8")
            }

        } else {
            // Without HTML nothing loads, so no WebView callback calls showViews; revealing the
            // views then rests on the banner's outcome alone.
            Toast.makeText(this, "Ads Html is null", Toast.LENGTH_SHORT).show()
        }

    }

    inner class WebClient : WebViewClient() {
        /**
         * Every navigation from the ad page is handed to another app through ACTION_VIEW; a link
         * that no app opens is dropped. Returning true keeps the WebView on the ad.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
            }
            return true
        }

        /**
         * A finished page counts as the WebView's outcome for revealing the views.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            count += 1
            showViews()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Each error path also calls showViews, so a failing ad page does not hold the
            // spinner.
            super.onReceivedError(view, request, error)
            Log.e("ReceiveError:1:", "$error")
            showViews()
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            Log.e("ReceiveError:2:", "${errorResponse.reasonPhrase}")
            showViews()
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            // The base handler cancels the load, and the views are still revealed.
            super.onReceivedSslError(view, handler, error)
            Log.e("ReceiveError:3:", "$error")
            showViews()
        }
    }

}
