// Stand-in for the streaming SDK's RTMP packer (an encoder's muxer, not rebuilt here): it keeps the
// audio parameters it is given.
package com.laifeng.sopcastsdk.stream.packer.rtmp

class RtmpPacker {
    var audioParams: Triple<Int, Int, Boolean>? = null

    fun initAudioParams(sampleRate: Int, sampleSize: Int, stereo: Boolean) {
        audioParams = Triple(sampleRate, sampleSize, stereo)
    }
}
