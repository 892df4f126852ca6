// Stand-in for the streaming SDK's RTMP client (a protocol client, not rebuilt here): connect opens a
// real TCP connection to the host and port of its rtmp:// address and reports the outcome; no RTMP is
// spoken and no media is sent.
package com.laifeng.sopcastsdk.stream.sender.rtmp

import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

class RtmpSender {
    interface OnSenderListener {
        fun onConnecting()
        fun onConnected()
        fun onDisConnected()
        fun onPublishFail()
        fun onNetGood()
        fun onNetBad()
    }

    var listener: OnSenderListener? = null
    var url = ""
    var videoParams: Pair<Int, Int>? = null
    var audioParams: Triple<Int, Int, Boolean>? = null
    private var socket: Socket? = null

    fun setVideoParams(width: Int, height: Int) {
        videoParams = Pair(width, height)
    }

    fun setAudioParams(sampleRate: Int, sampleSize: Int, stereo: Boolean) {
        audioParams = Triple(sampleRate, sampleSize, stereo)
    }

    fun setSenderListener(listener: OnSenderListener) {
        this.listener = listener
    }

    fun setAddress(address: String) {
        url = address
    }

    /** Reports onConnecting, then onConnected or onPublishFail, on the main thread. */
    fun connect() {
        val main = Handler(Looper.getMainLooper())
        main.post { listener?.onConnecting() }
        val target = url
        thread(isDaemon = true) {
            socket = try {
                val uri = URI(target)
                require(uri.scheme == "rtmp" && uri.host != null) { "not an rtmp address: $target" }
                Socket().apply { connect(InetSocketAddress(uri.host, if (uri.port == -1) 1935 else uri.port), 5000) }
            } catch (e: Exception) {
                null
            }
            main.post { if (socket != null) listener?.onConnected() else listener?.onPublishFail() }
        }
    }

    /** Closes the connection; the live view calls it when it stops. */
    fun stop() {
        socket?.close()
        socket = null
    }
}
