// Stand-in for the AdMob SDK (com.google.android.gms.ads), which no registry here serves: only the
// members the app calls. There is no ad server, so every banner load fails as "no ad served".
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

data class InitializationStatus(val adapterStatusMap: Map<String, String>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    private var configuration = RequestConfiguration(emptyList())

    /**
     * Calls the listener at once, inside this call and with no adapters, whereas AdMob reports
     * completion later.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(InitializationStatus(emptyMap()))

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        this.configuration = configuration
    }

    fun getRequestConfiguration() = configuration
}

class RequestConfiguration(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = emptyList<String>()
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

class LoadAdError(val code: Int, val message: String)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdClosed() {}
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var destroyed = false
        private set
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    /** Answers later on the main thread, as an ad server that has no ad for this unit. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (!destroyed) adListener?.onAdFailedToLoad(LoadAdError(3, "No ad served for $adUnitId"))
        }
    }

    fun destroy() {
        // Only sets the flag that silences a pending failure answer; nothing is torn down, unlike
        // AdMob's destroy.
        destroyed = true
    }
}
