/*
 * Holds the promo picture list that sits under the JSON key data.
 */
package com.pelridor.tv.response

data class PromoImages(val data: List<PromoImage>?)
