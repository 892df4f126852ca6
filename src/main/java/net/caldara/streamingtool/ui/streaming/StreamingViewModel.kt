/*
 * Holds the streaming screen's state, with each setting kept as a private MutableLiveData and
 * exposed as read-only LiveData. The toggle, filter and slider methods set value directly, so they
 * must be called on the main thread. Streaming, bitrate and the update methods use postValue, so
 * they can run on other threads and reach observers later on the main thread. Slider progress
 * integers become floats by dividing by 100. FACTORY builds instances with the uri.
 */
package net.caldara.streamingtool.ui.streaming

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import net.caldara.streamingtool.singleArgAndroidViewModelFactory

class StreamingViewModel(context: Application, private val uri: String) :
    AndroidViewModel(context) {

    companion object {

        /**
         * Created once, on first access, from this constructor; it takes the Application and the
         * uri string and returns a factory.
         */
        val FACTORY: (Application, String) -> ViewModelProvider.NewInstanceFactory by lazy {
            singleArgAndroidViewModelFactory(::StreamingViewModel)
        }
    }

    private val _frontCamera = MutableLiveData(true)
    val frontCamera: LiveData<Boolean> = _frontCamera

    private val _mirror = MutableLiveData(false)
    val mirror: LiveData<Boolean> = _mirror

    private val _mute = MutableLiveData(false)
    val mute: LiveData<Boolean> = _mute

    private val _flash = MutableLiveData(false)
    val flash: LiveData<Boolean> = _flash

    private val _af = MutableLiveData(true)
    val af: LiveData<Boolean> = _af

    private val _currentFilter = MutableLiveData(Filter.NORMAL)
    val currentFilter: LiveData<Filter> = _currentFilter

    private val _streaming = MutableLiveData(false)
    val streaming: LiveData<Boolean> = _streaming

    private val _currentBps = MutableLiveData(0)
    val currentBps: LiveData<Int> = _currentBps

    private val _beautyTone = MutableLiveData(-0.50f)
    val beautyTone: LiveData<Float> = _beautyTone

    private val _beautyBeauty = MutableLiveData(0.80f)
    val beautyBeauty: LiveData<Float> = _beautyBeauty

    private val _beautyBright = MutableLiveData(0.30f)
    val beautyBright: LiveData<Float> = _beautyBright

    /**
     * 切换摄像头
     */
    fun switchCamera() {
        // A null value counts as true, so a toggle from an unset state gives false.
        _frontCamera.value = (_frontCamera.value ?: true).not()
    }

    /**
     * 切换镜像
     */
    fun switchMirror() {
        _mirror.value = (_mirror.value ?: false).not()
    }

    /**
     * 切换静音
     */
    fun switchMute() {
        _mute.value = (_mute.value ?: false).not()
    }

    /**
     * 切换闪光灯
     */
    fun switchFlash() {
        _flash.value = (_flash.value ?: false).not()
    }

    fun updateFlash() {
        // Posts the unchanged current value so that observers are notified again.
        _flash.postValue(_flash.value)
    }

    fun switchAf() {
        _af.value = (_af.value ?: true).not()
    }

    fun updateAf() {
        // Posts the unchanged current value so that observers are notified again.
        _af.postValue(_af.value)
    }

    /**
     * 应用滤镜
     */
    fun applyFilter(filter: Filter) {
        _currentFilter.value = filter
    }

    /**
     * 开始直播
     */
    fun startStreaming() {
        _streaming.postValue(true)
    }

    /**
     * 停止直播
     */
    fun stopStreaming() {
        _streaming.postValue(false)
    }

    fun applyBps(bps: Int) {
        _currentBps.postValue(bps)
    }

    fun applyTone(toneProgress: Int) {
        // The sign is flipped, so a progress of 50 gives -0.50, which matches the default.
        _beautyTone.value = -(toneProgress.toFloat() / 100)
    }

    fun applyBeauty(beautyProgress: Int) {
        // A progress of 80 gives 0.80, the default.
        _beautyBeauty.value = (beautyProgress.toFloat() / 100)
    }

    fun applyBright(brightProgress: Int) {
        // A progress of 30 gives 0.30, the default.
        _beautyBright.value = (brightProgress.toFloat() / 100)
    }

}
