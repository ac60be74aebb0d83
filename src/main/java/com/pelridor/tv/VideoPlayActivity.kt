/*
 * Plays one DASH or HLS stream full screen through ExoPlayer, with IMA ads inserted around it.
 * onCreate reads the stream URL, creates the ads loader and installs the process-wide cookie
 * handler. It then calls initComponents to bind views and build the shared data source factory,
 * and only after that initializePlayer to build the player and media source, so that order must
 * hold. buildMediaSource picks DASH or HLS from the URL text, and its factories report transfers
 * to one bandwidth meter. Lifecycle callbacks pause and resume the player, and onDestroy releases
 * it along with the ads loader.
 */
package com.pelridor.tv

import android.app.UiModeManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashChunkSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import java.net.CookieHandler
import java.net.CookieManager

/**
 * Full-screen player for the stream URL passed in the "live_url" extra. The content is wrapped
 * with IMA ads. Playback pauses in onPause/onStop and resumes in onResume; the player and ads
 * loader are released in onDestroy.
 */
class VideoPlayActivity : AppCompatActivity() , Player.EventListener {

    lateinit var back: ImageView

    lateinit var bar: ProgressBar

    private var player: SimpleExoPlayer? = null

    lateinit var playerView: PlayerView

    private var trackSelector: DefaultTrackSelector? = null

    private var playbackPosition: Long = 0

    private var currentWindow: Int = 0

    private var mainHandler: Handler? = null

    private var liveUrl: String = ""

    /**
     * Given as the transfer listener to each factory from buildDataSource(true), so manifest and
     * segment downloads feed its bandwidth estimate.
     */
    private val BANDWIDTH_METER = DefaultBandwidthMeter()

    private var mediaDataSourceFactory: DataSource.Factory? = null

    var userAgent = "StreamClient"

    /**
     * Set as the JVM-wide default CookieHandler so HTTP connections in the process share its
     * cookie store.
     */
    private var DEFAULT_COOKIE_MANAGER: CookieManager? = CookieManager()

    /**
     * Applied to the player only at creation, so playback starts as soon as the source is ready.
     */
    private var playWhenReady = true

    private var adsLoader: ImaAdsLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val frameLayout:FrameLayout=findViewById(R.id.frame_view)


        // Toggle the close button on every touch down
        frameLayout.setOnTouchListener { view, motionEvent ->
            if(motionEvent?.action==MotionEvent.ACTION_DOWN){
                if(back.visibility==View.GONE){
                    back.visibility=View.VISIBLE
                }else{
                    back.visibility=View.GONE
                }
            }

            // Passes the event on to the view's own handling and returns that result; true is
            // returned only when the view is null.
            view?.onTouchEvent(motionEvent) ?: true

        }

        if(intent.extras!=null){
            if(intent.hasExtra("live_url")){
                // The !! throws if the key is present but holds null; without the key, liveUrl
                // keeps its initial value.
                liveUrl= intent.getStringExtra("live_url")!!
            }
        }


        // Must exist before initializePlayer, which dereferences it with !! and hands it the
        // player.
        adsLoader = ImaAdsLoader(this, Uri.parse("https://srv.aso1.net/vast?z=YOUR_ZONE_ID"))

        // Identity check, so the handler is replaced only when a different one is installed;
        // initComponents repeats the same check.
        if (CookieHandler.getDefault() !== DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER)
        }

        // initComponents sets playerView and mediaDataSourceFactory, which initializePlayer reads.
        initComponents()
        initializePlayer()




        // The close button is hidden on TV devices
        val mode: UiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        if(mode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION){
            back.visibility=View.GONE
        }else{
            back.visibility=View.VISIBLE
        }


        // Hides the status bar for full-screen viewing.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

    }

    override fun onStop() {
        super.onStop()
        player?.pause()
    }


    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, on a player already set to play when ready.
        player?.play()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing player lets the null guard in initializePlayer build a new one if it is called
        // again.
        adsLoader?.release()
        player?.release()
        player = null
    }


    private fun initComponents(){

        bar= findViewById(R.id.progress_bar)
        back= findViewById(R.id.close_iv)
        playerView= findViewById(R.id.video_view)

        // A Handler built without a Looper binds to the calling thread, here the main thread, and
        // the media sources deliver events on it.
        mainHandler = Handler()
        if (CookieHandler.getDefault() !== DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER)
        }

        // Shared by the DASH chunk source and the AdsMediaSource, which both dereference it with
        // !!.
        mediaDataSourceFactory = buildDataSource(true)
        back.setOnClickListener {
            onBackPressed()
        }
    }


    private fun buildDataSource(useBandwidthMeter: Boolean): DataSource.Factory? {
        // true attaches BANDWIDTH_METER as the listener, and false builds factories with no
        // listener.
        return buildDataSourceFactory(if (useBandwidthMeter) BANDWIDTH_METER else null)
    }


    fun buildDataSourceFactory(listener: TransferListener?): DataSource.Factory? {
        val httpDataSourceFactory = buildHttpDataSourceFactory(listener)
        // buildHttpDataSourceFactory always returns a new factory, so this never returns null
        // here; DefaultDataSourceFactory also serves local and content URIs.
        return if (httpDataSourceFactory != null) {
            DefaultDataSourceFactory(this, listener, httpDataSourceFactory)
        } else null
    }


    fun buildHttpDataSourceFactory(listener: TransferListener?): HttpDataSource.Factory? {
        // Each HTTP request sends userAgent as its User-Agent header.
        return DefaultHttpDataSourceFactory(userAgent, listener)
    }



    private fun initializePlayer() {
        if (player == null) {

            val videoTrackSelectionFactory: TrackSelection.Factory = AdaptiveTrackSelection.Factory()
            trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

            player = ExoPlayerFactory.newSimpleInstance(this)

            player!!.addListener(this)
            playerView.player = player
            // The ads loader is given the player before prepare, as ImaAdsLoader requires.
            adsLoader!!.setPlayer(player!!)
            player!!.playWhenReady = playWhenReady
            val uri: Uri = Uri.parse(liveUrl)
            val mediaSource = buildMediaSource(uri)
            // Wraps the content so the ads loader inserts ad breaks, loads ad media with
            // mediaDataSourceFactory and shows ads over playerView.
            val adsMediaSource =
                AdsMediaSource(
                    mediaSource!!,
                    mediaDataSourceFactory!!,
                    adsLoader!!,
                    playerView)
            // Passing false twice keeps the current position and state instead of resetting them.
            player!!.prepare(adsMediaSource, false, false)
        }
    }


    private fun buildMediaSource(uri: Uri): MediaSource? {
        // Plain substring test on the whole URL: "live/stream.mpd", or any URL containing ".mpd"
        // even in its query, goes to DASH, while "live/index.m3u8" and everything else goes to
        // HLS.
        return if (liveUrl.contains(".mpd")) {
            val chunkSourceFactory: DashChunkSource.Factory = DefaultDashChunkSource.Factory(mediaDataSourceFactory!!)
            // A separate manifest factory, also reporting to BANDWIDTH_METER.
            val manifestDataSourceFactory = buildDataSource(true)
             DashMediaSource.Factory(
                chunkSourceFactory,
                manifestDataSourceFactory
            ).createMediaSource(uri, mainHandler, null)
        } else {
            // If no factory is built, buildMediaSource returns null, and the !! in
            // initializePlayer then throws.
            val manifestDataSourceFactory = buildDataSource(true) ?: return null
            HlsMediaSource.Factory(manifestDataSourceFactory)
                .createMediaSource(uri, mainHandler, null)
        }
    }
}
