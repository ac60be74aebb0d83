/*
 * One promo picture from the promo-image answer; its URL may be null.
 */
package com.pelridor.tv.response

data class PromoImage(val imageUrl: String?)
