/*
 * Process-wide holder for the VAST URL; the tests expect it set from the promo answer.
 */
package com.pelridor.tv.utils

object Global {
    var vastUrl: String? = null
}
