// Stand-in for the streaming SDK's GL video effects (a renderer, not rebuilt here): each effect only
// keeps its levels and whether it was released.
package com.laifeng.sopcastsdk.video.effect

import android.content.Context

open class Effect(val context: Context) {
    var released = false
        private set

    fun release() {
        released = true
    }
}

class NullEffect(context: Context) : Effect(context)

class GrayEffect(context: Context) : Effect(context)

class SpiralEffect(context: Context) : Effect(context)

class MosaicEffect(context: Context, val level: MosaicLevel) : Effect(context) {
    enum class MosaicLevel { NORMAL }
}

class BeautyEffect(context: Context) : Effect(context) {
    var tone = 0f
    var beauty = 0f
    var bright = 0f

    fun setToneLevel(level: Float) {
        tone = level
    }

    fun setBeautyLevel(level: Float) {
        beauty = level
    }

    fun setBrightLevel(level: Float) {
        bright = level
    }
}
