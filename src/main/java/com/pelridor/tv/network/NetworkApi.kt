/*
 * Declares the two backend GET endpoints and builds their Retrofit client, which parses each JSON
 * answer into the response data classes with Gson.
 */
package com.pelridor.tv.network

import android.content.Context
import androidx.core.content.ContextCompat
import com.pelridor.tv.R
import com.pelridor.tv.response.LiveStream
import com.pelridor.tv.response.PromoData
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface NetworkApi {
    @GET("promo-image")
    fun getPromoImage(): Call<PromoData>

    @GET("live-stream")
    fun getLiveStream(): Call<LiveStream>

    companion object {
        // Endpoints resolve against the base_url string resource. Retrofit requires that URL to
        // end in a slash, or build() throws.
        fun create(context: Context): NetworkApi = Retrofit.Builder()
            .baseUrl(context.getString(R.string.base_url))
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks touch the views, so they run on the main thread.
            .callbackExecutor(ContextCompat.getMainExecutor(context))
            .build()
            .create(NetworkApi::class.java)
    }
}
