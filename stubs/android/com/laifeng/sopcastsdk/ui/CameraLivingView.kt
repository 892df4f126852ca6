// Stand-in for the streaming SDK's camera preview view (camera device, GL renderer and encoder, not
// rebuilt here): a plain View that keeps what the app hands it, so that a run can read it back, and
// calls the listeners as the camera and the stream would.
package com.laifeng.sopcastsdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.laifeng.sopcastsdk.camera.CameraListener
import com.laifeng.sopcastsdk.configuration.AudioConfiguration
import com.laifeng.sopcastsdk.configuration.CameraConfiguration
import com.laifeng.sopcastsdk.configuration.VideoConfiguration
import com.laifeng.sopcastsdk.stream.packer.rtmp.RtmpPacker
import com.laifeng.sopcastsdk.stream.sender.rtmp.RtmpSender
import com.laifeng.sopcastsdk.video.effect.Effect

class CameraLivingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    interface LivingStartListener {
        fun startSuccess()
        fun startError(error: Int)
    }

    var initialized = false
    var camera: CameraConfiguration? = null
    var video: VideoConfiguration? = null
    var audio: AudioConfiguration? = null
    var cameraListener: CameraListener? = null
    var rtmpPacker: RtmpPacker? = null
    var rtmpSender: RtmpSender? = null
    var startListener: LivingStartListener? = null
    var frontCamera = true
    var mirrored = Pair(false, false)
    var muted = false
    var torch = false
    var autoFocus = true
    var currentEffect: Effect? = null
    var bps = 0
    var living = false

    fun init() {
        initialized = true
    }

    fun setCameraConfiguration(configuration: CameraConfiguration) {
        camera = configuration
        frontCamera = configuration.facing == CameraConfiguration.Facing.FRONT
    }

    fun setVideoConfiguration(configuration: VideoConfiguration) {
        video = configuration
    }

    fun setAudioConfiguration(configuration: AudioConfiguration) {
        audio = configuration
    }

    fun setCameraOpenListener(listener: CameraListener) {
        cameraListener = listener
    }

    fun setPacker(packer: RtmpPacker) {
        rtmpPacker = packer
    }

    fun setSender(sender: RtmpSender) {
        rtmpSender = sender
    }

    fun setLivingStartListener(listener: LivingStartListener) {
        startListener = listener
    }

    /** The camera opens once the view is on screen. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cameraListener?.onOpenSuccess()
    }

    /** Takes the touches it is given, as a preview that focuses where it is touched would. */
    override fun onTouchEvent(event: MotionEvent) = true

    fun switchCamera() {
        frontCamera = !frontCamera
        cameraListener?.onCameraChange()
    }

    fun setMirror(preview: Boolean, stream: Boolean) {
        mirrored = Pair(preview, stream)
    }

    fun mute(mute: Boolean) {
        muted = mute
    }

    fun switchTorch(on: Boolean) {
        torch = on
    }

    fun switchFocusMode(auto: Boolean) {
        autoFocus = auto
    }

    fun setEffect(effect: Effect) {
        currentEffect = effect
    }

    fun start() {
        living = true
        bps = video?.maxBps ?: 0
        startListener?.startSuccess()
    }

    fun stop() {
        living = false
        rtmpSender?.stop()
    }

    fun release() {
        stop()
    }

    /** Accepted only while living and inside the video configuration's range. */
    fun setVideoBps(bps: Int): Boolean {
        val config = video ?: return false
        if (!living || bps < config.minBps || bps > config.maxBps) return false
        this.bps = bps
        return true
    }
}
