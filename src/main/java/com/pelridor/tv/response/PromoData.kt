/*
 * Gson target for the promo-image answer; any field may be absent.
 */
package com.pelridor.tv.response

data class PromoData(
    val promoImages: PromoImages?,
    val adMobCode: String?,
    val vastUrl: String?,
    val adsHtml: String?
)
