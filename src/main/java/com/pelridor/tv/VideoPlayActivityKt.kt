/*
 * Sets the JVM class name for this file's top-level declarations to VideoPlayActivityKt.
 */
@file:JvmName("VideoPlayActivityKt")

package com.pelridor.tv

import android.widget.FrameLayout

private fun FrameLayout.setOnTouchListener() {
    TODO("Not yet implemented")
}
