/*
 * Runs a live camera broadcast screen that sends audio and video over RTMP and shows controls for
 * camera, microphone, flash, autofocus, filters and recording. Setup runs in a fixed order:
 * updateLiveConfig builds the camera, video and audio configurations and the RtmpSender from the
 * current orientation, then initLiveView hands them to the CameraLivingView, and then observeVM
 * subscribes to the view model. Button clicks only call StreamingViewModel methods, and the
 * LiveData observers apply the resulting state to the preview and to the icons. The sender
 * listener moves the bitrate up or down between the configured bounds as network reports arrive,
 * and stores each accepted value with applyBps. A disposable timer, restarted on every touch,
 * hides the controls while a stream is running.
 */
package net.caldara.streamingtool.ui.streaming

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.jakewharton.rxbinding3.widget.changes
import com.laifeng.sopcastsdk.camera.CameraListener
import com.laifeng.sopcastsdk.configuration.AudioConfiguration
import com.laifeng.sopcastsdk.configuration.CameraConfiguration
import com.laifeng.sopcastsdk.configuration.VideoConfiguration
import com.laifeng.sopcastsdk.stream.packer.rtmp.RtmpPacker
import com.laifeng.sopcastsdk.stream.sender.rtmp.RtmpSender
import com.laifeng.sopcastsdk.ui.CameraLivingView
import com.laifeng.sopcastsdk.utils.SopCastLog
import com.laifeng.sopcastsdk.video.effect.BeautyEffect
import com.laifeng.sopcastsdk.video.effect.Effect
import com.laifeng.sopcastsdk.video.effect.GrayEffect
import com.laifeng.sopcastsdk.video.effect.MosaicEffect
import com.laifeng.sopcastsdk.video.effect.NullEffect
import com.laifeng.sopcastsdk.video.effect.SpiralEffect

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import net.caldara.streamingtool.ANIMATOR_DURATION
import net.caldara.streamingtool.Injection
import net.caldara.streamingtool.R
import net.caldara.streamingtool.getDimensionRaw
import net.caldara.streamingtool.hide
import net.caldara.streamingtool.show
import net.caldara.streamingtool.showToastShort
import net.caldara.streamingtool.startTimer
import net.caldara.streamingtool.stopTimer
import net.caldara.streamingtool.view.IconTextView

class StreamingActivity : AppCompatActivity() {

  companion object {

    private const val TAG = "StreamingActivity"

    const val EXTRA_URI = "extra_uri"

    /**
     * The audio sample rate. The same constant goes to AudioConfiguration,
     * RtmpSender.setAudioParams and RtmpPacker.initAudioParams, so those three stay in agreement.
     */
    private const val AUDIO_FREQUENCY = 16000

    /**
     * The lower bitrate bound given to VideoConfiguration.setBps. onNetBad never steps below the
     * value stored in videoConfig.minBps.
     */
    private const val MIN_BPS = 400

    /**
     * The upper bitrate bound. onConnected starts the stream at this value and onNetGood never
     * steps above it.
     */
    private const val MAX_BPS = 1100

    /**
     * The number of seconds without a touch before checkHideMisc hides the controls, which it does
     * only while streaming.
     */
    private const val HIDE_INTERVAL = 5L
  }

  /**
   * Falls back to an empty string when the extra is missing. The same value goes to the view model
   * factory and to rtmpSender.setAddress.
   */
  private val uri: String by lazy {
    intent?.getStringExtra(EXTRA_URI) ?: ""
  }

  private lateinit var viewModel: StreamingViewModel

  private lateinit var cameraConfig: CameraConfiguration

  private lateinit var videoConfig: VideoConfiguration

  private lateinit var audioConfig: AudioConfiguration

  private lateinit var rtmpSender: RtmpSender

  private val normalEffect: NullEffect by lazy { NullEffect(this) }

  private val beautyEffect: BeautyEffect by lazy { BeautyEffect(this) }

  private val grayEffect: GrayEffect by lazy { GrayEffect(this) }

  private val mosaicEffect: MosaicEffect by lazy { MosaicEffect(this, MosaicEffect.MosaicLevel.NORMAL) }

  private val spiralEffect: SpiralEffect by lazy { SpiralEffect(this) }

  /**
   * Indexed by filter.ordinal in the currentFilter observer, so the effect at position i must be
   * the one for the Filter whose ordinal is i.
   */
  internal val effectList: List<Effect> by lazy {
    listOf(
      normalEffect,
      beautyEffect,
      grayEffect,
      mosaicEffect,
      spiralEffect
    )
  }

  /**
   * Kept in the same order as effectList so the highlighted thumbnail matches the applied effect.
   * It is lazy, so it must first be read after setContentView.
   */
  internal val effectView by lazy {
    listOf(
      findViewById<ImageView>(R.id.filter_normal_iv),
      findViewById<ImageView>(R.id.filter_beauty_iv),
      findViewById<ImageView>(R.id.filter_gray_iv),
      findViewById<ImageView>(R.id.filter_mosaic_iv),
      findViewById<ImageView>(R.id.filter_spiral_iv)
    )
  }

  /**
   * Holds the pending auto-hide timer. checkHideMisc replaces it on every touch, and onPause
   * disposes it.
   */
  private var disposable: Disposable? = null

  /**
   * Returns 720 in portrait and 1280 otherwise, and getHeight mirrors it. These sizes are read
   * only in updateLiveConfig, so they reflect the orientation at creation time.
   */
  private fun getWidth(): Int {
    return if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      720
    } else {
      1280
    }
  }

  private fun getHeight(): Int {
    return if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      1280
    } else {
      720
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The window feature and fullscreen flags are set before super.onCreate and setContentView,
    // because a window feature must be requested before content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    window.setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    )

    super.onCreate(savedInstanceState)
    setContentView(R.layout.streaming_activity)

    val factory = Injection.provideStreamingViewModelFactory(applicationContext as Application, uri)
    viewModel = ViewModelProvider(this, factory)
      .get(StreamingViewModel::class.java)

    // Must run after the view model exists, because it reads frontCamera. It must also run before
    // initView and observeVM, which read the lateinit configurations and rtmpSender.
    updateLiveConfig()

    initView()
    // Observers are registered once, with this activity as owner; a resume only reactivates them.
    observeVM()
  }

  override fun onResume() {
    super.onResume()
    // Set again on every resume so that the navigation bar stays hidden after the user returns to
    // the screen.
    window.decorView.systemUiVisibility =
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
  }

  override fun onPause() {
    super.onPause()
    // Cancels any pending auto-hide while the screen is paused. The next touch arms the timer
    // again.
    disposable?.dispose()
  }

  override fun onDestroy() {
    super.onDestroy()
    findViewById<CameraLivingView>(R.id.live_view).release()
    // Forces creation of every lazy effect, including ones never shown, so that each can be
    // released.
    effectList.forEach { it.release() }
  }

  override fun onBackPressed() {
    // While a stream is running, Back only shows a hint, so the user has to stop the stream first.
    // A null value counts as not streaming.
    if (viewModel.streaming.value == true) {
      showToastShort(getString(R.string.exit_tips))
    } else {
      super.onBackPressed()
    }
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // Every touch anywhere on the screen restarts the hide countdown before normal dispatch
    // continues.
    checkHideMisc()
    return super.dispatchTouchEvent(ev)
  }

  private fun observeVM() {
    viewModel.frontCamera.observe(this, Observer { front ->
      Log.i(TAG, "observe front $front")
    })
    viewModel.mirror.observe(this, Observer { mirror ->
      findViewById<CameraLivingView>(R.id.live_view).setMirror(mirror, mirror)
      Log.i(TAG, "observe mirror $mirror")
    })
    viewModel.mute.observe(this, Observer { mute ->
      findViewById<CameraLivingView>(R.id.live_view).mute(mute)
      findViewById<IconTextView>(R.id.mic_btn).let {
        it.setText(getString(
          if (mute) R.string.mic_off_icon
          else R.string.mic_on_icon
        ))
      }
      Log.i(TAG, "observe mute $mute")
    })
    viewModel.flash.observe(this, Observer { flash ->
      findViewById<CameraLivingView>(R.id.live_view).switchTorch(flash)
      findViewById<IconTextView>(R.id.flash_btn).let {
        it.setText(getString(
          if (flash) R.string.flash_on_icon
          else R.string.flash_off_icon
        ))
      }
      Log.i(TAG, "observe flash $flash")
    })
    viewModel.af.observe(this, Observer { af ->
      findViewById<CameraLivingView>(R.id.live_view).switchFocusMode(af)
      findViewById<IconTextView>(R.id.af_btn).let {
        it.setText(getString(
          if (af) R.string.af_on_icon
          else R.string.af_off_icon
        ))
      }
      Log.i(TAG, "observe af $af")
    })
    viewModel.currentFilter.observe(this, Observer { filter ->
      Log.i(TAG, "observe filter $filter")
      // Apply the effect on a later main-thread pass
      Observable.timer(0, TimeUnit.MICROSECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          findViewById<CameraLivingView>(R.id.live_view)
            .setEffect(effectList[filter.ordinal])
        }
      // Puts the selection overlay on the thumbnail of the chosen filter and clears the overlay on
      // all the others.
      effectView.forEachIndexed { index, view ->
        view.foreground =
          if (index == filter.ordinal) getDrawable(R.mipmap.choose_foreground)
          else getDrawable(R.color.transparent)
      }
      // The beauty sliders appear only when BEAUTY is chosen and the filter chooser is open. In
      // every other case they are hidden.
      if (filter.ordinal == Filter.BEAUTY.ordinal) {
        if (findViewById<LinearLayout>(R.id.filter_choose_layout).visibility == View.VISIBLE) {
          findViewById<LinearLayout>(R.id.filter_beauty_control_layout).show()
          return@Observer
        }
      }
      findViewById<LinearLayout>(R.id.filter_beauty_control_layout).hide(false)
    })
    // When streaming turns on, the address is set before connect and the preview starts only in
    // onConnected. When it turns off, the view stops, the bitrate resets to 0, the orientation
    // lock from startSuccess is released and the controls are shown again.
    viewModel.streaming.observe(this, Observer { streaming ->
      if (streaming) {
        rtmpSender.setAddress(uri)
        findViewById<ProgressBar>(R.id.connecting_progress).show()
        findViewById<View>(R.id.red_point_view).show()
        findViewById<Chronometer>(R.id.timer_view).startTimer()
        findViewById<IconTextView>(R.id.record_btn).setText(getString(R.string.streaming_stop))
        rtmpSender.connect()
      } else {
        findViewById<ProgressBar>(R.id.connecting_progress).hide(false)
        findViewById<View>(R.id.red_point_view).hide(false)
        findViewById<Chronometer>(R.id.timer_view).stopTimer()
        findViewById<IconTextView>(R.id.record_btn).setText(getString(R.string.streaming_start))
        findViewById<CameraLivingView>(R.id.live_view).stop()
        viewModel.applyBps(0)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        hideMisc(false)
      }
    })
    viewModel.currentBps.observe(this, Observer { bps ->
      SopCastLog.d(TAG, "Current Bps: $bps")
    })
    viewModel.beautyTone.observe(this, Observer { tone ->
      beautyEffect.setToneLevel(tone)
    })
    viewModel.beautyBeauty.observe(this, Observer { beauty ->
      beautyEffect.setBeautyLevel(beauty)
    })
    viewModel.beautyBright.observe(this, Observer { bright ->
      beautyEffect.setBrightLevel(bright)
    })
  }

  private val senderListener = object : RtmpSender.OnSenderListener {
    override fun onConnecting() {
      Log.i(TAG, "SenderListener -> onConnecting")
    }

    override fun onConnected() {
      Log.i(TAG, "SenderListener -> onConnected")
      findViewById<ProgressBar>(R.id.connecting_progress).hide(false)
      findViewById<CameraLivingView>(R.id.live_view).start()
      // The stream begins at the maximum bitrate, and onNetBad steps down from there.
      viewModel.applyBps(videoConfig.maxBps)
    }

    override fun onDisConnected() {
      Log.i(TAG, "SenderListener -> onDisConnected")
      showToastShort(getString(R.string.streaming_fail))
      viewModel.stopStreaming()
    }

    override fun onPublishFail() {
      Log.i(TAG, "SenderListener -> onPublishFail")
      showToastShort(getString(R.string.streaming_fail))
      viewModel.stopStreaming()
    }

    // Raises the bitrate by 50, but only while the result stays within maxBps. For example, 1000
    // becomes 1050, but at 1100 the value would be 1150, so nothing changes. The view model
    // records a new value only if setVideoBps accepts it.
    override fun onNetGood() {
      Log.i(TAG, "SenderListener -> onNetGood")
      // A missing value counts as 0.
      val currentBps = viewModel.currentBps.value ?: 0
      val newBps = currentBps + 50
      if (newBps <= videoConfig.maxBps) {
        SopCastLog.d(TAG, "BPS_CHANGE good up 50")
        if (findViewById<CameraLivingView>(R.id.live_view).setVideoBps(newBps)) {
          viewModel.applyBps(newBps)
        }
      } else {
        SopCastLog.d(TAG, "BPS_CHANGE good good good")
      }
    }

    // Lowers the bitrate by 100, but not below minBps. For example, 500 becomes 400, while 450
    // would become 350, so it stays at 450.
    override fun onNetBad() {
      Log.i(TAG, "SenderListener -> onNetBad")
      val currentBps = viewModel.currentBps.value ?: 0
      val newBps = currentBps - 100
      if (newBps >= videoConfig.minBps) {
        SopCastLog.d(TAG, "BPS_CHANGE bad down 100")
        if (findViewById<CameraLivingView>(R.id.live_view).setVideoBps(newBps)) {
          viewModel.applyBps(newBps)
        }
      } else {
        SopCastLog.d(TAG, "BPS_CHANGE bad bad bad")
      }
    }
  }

  private val cameraListener = object : CameraListener {
    override fun onOpenSuccess() {
      Log.i(TAG, "CameraListener -> onOpenSuccess")
      // Runs once a camera has opened, which includes after a switch, so the flash and autofocus
      // state are refreshed for that camera.
      viewModel.updateFlash()
      viewModel.updateAf()
    }

    override fun onOpenFail(error: Int) {
      Log.i(TAG, "CameraListener -> onOpenFail($error)")
    }

    override fun onCameraChange() {
      Log.i(TAG, "CameraListener -> onCameraChange")
    }
  }

  private val livingStartListener = object : CameraLivingView.LivingStartListener {
    override fun startSuccess() {
      Log.i(TAG, "LivingStartListener -> startSuccess")
      (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation.apply {
        requestedOrientation = when (this) {
          Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
          else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
      }
    }

    override fun startError(error: Int) {
      Log.i(TAG, "LivingStartListener -> startError($error)")
      showToastShort(getString(R.string.streaming_fail))
      // Any start error shows the failure message and asks the view model to stop streaming.
      viewModel.stopStreaming()
    }
  }

  private fun updateLiveConfig() {
    cameraConfig = CameraConfiguration.Builder().apply {
      val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
      setOrientation(if (isPortrait) CameraConfiguration.Orientation.PORTRAIT
      else CameraConfiguration.Orientation.LANDSCAPE)
      // The `!= false` check means a null value, with no choice made yet, selects the front
      // camera.
      setFacing(
        if (viewModel.frontCamera.value != false) CameraConfiguration.Facing.FRONT
        else CameraConfiguration.Facing.BACK
      )
      setRotation(CameraConfiguration.Rotation.valueOf((this@StreamingActivity.getSystemService(
        Context.WINDOW_SERVICE
      ) as WindowManager).defaultDisplay.rotation))
    }.build()

    videoConfig = VideoConfiguration.Builder().apply {
      setSize(getWidth(), getHeight())
      // These bounds are read back as videoConfig.minBps and videoConfig.maxBps by the sender
      // listener.
      setBps(MIN_BPS, MAX_BPS)
    }.build()

    audioConfig = AudioConfiguration.Builder().apply {
      setAec(true)
      setFrequency(AUDIO_FREQUENCY)
      setChannelCount(1)
    }.build()

    rtmpSender = RtmpSender().apply {
      setVideoParams(getWidth(), getHeight())
      // Uses the same rate, sample size and flag as the packer in initLiveView.
      setAudioParams(AUDIO_FREQUENCY, 16, false)
      setSenderListener(senderListener)
    }
  }

  private fun initView() {
    // The "%s" format shows only the elapsed time with no surrounding text.
    findViewById<Chronometer>(R.id.timer_view).format = "%s"
    initListeners()
    initLiveView()
  }

  private fun initListeners() {
    findViewById<IconTextView>(R.id.mirror_iv).setOnClickListener {
      viewModel.switchMirror()
    }
    findViewById<IconTextView>(R.id.setting_iv).setOnClickListener {
    }
    findViewById<IconTextView>(R.id.switch_iv).setOnClickListener {
      viewModel.switchCamera()
      // Updates the view model and also switches the view's camera directly, because the
      // frontCamera observer only logs.
      findViewById<CameraLivingView>(R.id.live_view).switchCamera()
    }
    findViewById<IconTextView>(R.id.mic_btn).setOnClickListener {
      viewModel.switchMute()
    }
    findViewById<IconTextView>(R.id.flash_btn).setOnClickListener {
      viewModel.switchFlash()
    }
    findViewById<IconTextView>(R.id.af_btn).setOnClickListener {
      viewModel.switchAf()
    }
    findViewById<IconTextView>(R.id.filter_btn).setOnClickListener {
      showFilter(true)
    }
    findViewById<ImageView>(R.id.filter_normal_iv).setOnClickListener {
      viewModel.applyFilter(Filter.NORMAL)
    }
    findViewById<ImageView>(R.id.filter_beauty_iv).setOnClickListener {
      viewModel.applyFilter(Filter.BEAUTY)
    }
    findViewById<ImageView>(R.id.filter_gray_iv).setOnClickListener {
      viewModel.applyFilter(Filter.GRAY)
    }
    findViewById<ImageView>(R.id.filter_mosaic_iv).setOnClickListener {
      viewModel.applyFilter(Filter.MOSAIC)
    }
    findViewById<ImageView>(R.id.filter_spiral_iv).setOnClickListener {
      viewModel.applyFilter(Filter.SPIRAL)
    }
    // RxBinding's changes() emits the current progress on subscribe, so each slider's starting
    // value reaches the view model right away.
    findViewById<SeekBar>(R.id.tone_sb).changes()
      .subscribe {
        viewModel.applyTone(it)
      }
    findViewById<SeekBar>(R.id.beauty_sb).changes()
      .subscribe {
        viewModel.applyBeauty(it)
      }
    findViewById<SeekBar>(R.id.bright_sb).changes()
      .subscribe {
        viewModel.applyBright(it)
      }
    findViewById<IconTextView>(R.id.record_btn).setOnClickListener {
      // A null value counts as not streaming, so the click starts a stream.
      if (viewModel.streaming.value == true) {
        viewModel.stopStreaming()
      } else {
        viewModel.startStreaming()
      }
    }
  }

  /**
   * With true, it opens the filter chooser, hides the mic, flash, autofocus and filter buttons,
   * shrinks the record button and lowers the timer. With false, it does the reverse. Each branch
   * returns early if the chooser is already in the target state, so an animation never replays.
   */
  private fun showFilter(show: Boolean) {
    if (show) {
      val filterChooseLayout = findViewById<LinearLayout>(R.id.filter_choose_layout)
      if (filterChooseLayout.visibility == View.VISIBLE) return

      findViewById<LinearLayout>(R.id.bottom_layout).setBackgroundColor(
        getColor(R.color.streamingControlBackground)
      )

      filterChooseLayout.show()
      viewModel.currentFilter.value?.let {
        if (it.ordinal == Filter.BEAUTY.ordinal) {
          findViewById<LinearLayout>(R.id.filter_beauty_control_layout).show()
        }
      }
      findViewById<LinearLayout>(R.id.mic_layout).hide()
      findViewById<LinearLayout>(R.id.flash_layout).hide()
      findViewById<LinearLayout>(R.id.af_layout).hide()
      findViewById<LinearLayout>(R.id.filter_layout).hide()

      // The text size change and the timer margin change run together for ANIMATOR_DURATION. Only
      // the margin uses the anticipate-overshoot curve.
      AnimatorSet().apply {
        playTogether(
          ObjectAnimator.ofFloat(
            findViewById<IconTextView>(R.id.record_btn),
            "textSize",
            resources.getDimensionRaw(R.dimen.streaming_icon_big_size),
            resources.getDimensionRaw(R.dimen.streaming_icon_small_size)
          ).apply {
            duration = ANIMATOR_DURATION
          },
          ValueAnimator.ofInt(
            resources.getDimension(R.dimen.timer_margin_bottom_big).toInt(),
            resources.getDimension(R.dimen.timer_margin_bottom_small).toInt()
          ).apply {
            duration = ANIMATOR_DURATION
            interpolator = AnticipateOvershootInterpolator()
            // Writes each animated value into the timer layout's bottom margin. The cast is
            // safe-checked, so layouts without margin parameters are skipped.
            addUpdateListener {
              (findViewById<LinearLayout>(R.id.timer_layout).layoutParams
                as? ViewGroup.MarginLayoutParams)?.apply {
                bottomMargin = it.animatedValue as Int
              }
            }
          }
        )
        start()
      }

    } else {
      val filterChooseLayout = findViewById<LinearLayout>(R.id.filter_choose_layout)
      // Here the early return compares against GONE, while the opening branch compares against
      // VISIBLE.
      if (filterChooseLayout.visibility == View.GONE) return

      findViewById<LinearLayout>(R.id.bottom_layout).setBackgroundColor(
        getColor(R.color.transparent)
      )

      filterChooseLayout.visibility = View.GONE
      // Closing the chooser always hides the beauty sliders, whatever filter is chosen.
      findViewById<LinearLayout>(R.id.filter_beauty_control_layout)
        .visibility = View.GONE
      findViewById<LinearLayout>(R.id.mic_layout).show()
      findViewById<LinearLayout>(R.id.flash_layout).show()
      findViewById<LinearLayout>(R.id.af_layout).show()
      findViewById<LinearLayout>(R.id.filter_layout).show()

      AnimatorSet().apply {
        playTogether(
          ObjectAnimator.ofFloat(
            findViewById<IconTextView>(R.id.record_btn),
            "textSize",
            resources.getDimensionRaw(R.dimen.streaming_icon_small_size),
            resources.getDimensionRaw(R.dimen.streaming_icon_big_size)
          ).apply {
            duration = ANIMATOR_DURATION
          },
          ValueAnimator.ofInt(
            resources.getDimension(R.dimen.timer_margin_bottom_small).toInt(),
            resources.getDimension(R.dimen.timer_margin_bottom_big).toInt()
          ).apply {
            duration = ANIMATOR_DURATION
            interpolator = AnticipateOvershootInterpolator()
            addUpdateListener {
              (findViewById<LinearLayout>(R.id.timer_layout).layoutParams
                as? ViewGroup.MarginLayoutParams)?.apply {
                bottomMargin = it.animatedValue as Int
              }
            }
          }
        )
        start()
      }
    }
  }

  private fun initLiveView() {
    SopCastLog.isOpen(true)
    findViewById<CameraLivingView>(R.id.live_view).init()
    findViewById<CameraLivingView>(R.id.live_view).setCameraConfiguration(cameraConfig)
    findViewById<CameraLivingView>(R.id.live_view).setVideoConfiguration(videoConfig)
    findViewById<CameraLivingView>(R.id.live_view).setAudioConfiguration(audioConfig)
    findViewById<CameraLivingView>(R.id.live_view).setCameraOpenListener(cameraListener)
    val gestureDetector = GestureDetector(this, gestureListener)
    // The detector only observes touches. Returning false leaves the event unconsumed, so normal
    // handling continues.
    findViewById<CameraLivingView>(R.id.live_view).setOnTouchListener { _, event ->
      gestureDetector.onTouchEvent(event)
      return@setOnTouchListener false
    }
    val rtmpPacker = RtmpPacker()
    // Matches the audio parameters given to RtmpSender in updateLiveConfig.
    rtmpPacker.initAudioParams(AUDIO_FREQUENCY, 16, false)
    findViewById<CameraLivingView>(R.id.live_view).setPacker(rtmpPacker)
    findViewById<CameraLivingView>(R.id.live_view).setSender(rtmpSender)
    findViewById<CameraLivingView>(R.id.live_view).setLivingStartListener(livingStartListener)
  }

  private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {

    // A single tap on the preview closes the filter chooser and brings the controls back.
    override fun onSingleTapUp(e: MotionEvent?): Boolean {
      showFilter(false)
      hideMisc(false)
      return super.onSingleTapUp(e)
    }
  }

  /**
   * Each call cancels the previous timer, so only the last touch counts. For example, touches at 0
   * s and 3 s hide the controls at 8 s, and only if a stream is running at that moment.
   */
  private fun checkHideMisc() {
    disposable?.dispose()
    disposable = Observable.timer(HIDE_INTERVAL, TimeUnit.SECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        if (viewModel.streaming.value == true) {
          hideMisc(true)
        }
      }
  }

  /**
   * Hiding also closes the filter chooser. Showing brings back the buttons but does not reopen the
   * chooser.
   */
  private fun hideMisc(hide: Boolean) {
    if (hide) {
      findViewById<IconTextView>(R.id.mirror_iv).hide()
      findViewById<IconTextView>(R.id.switch_iv).hide()
      showFilter(false)
      findViewById<LinearLayout>(R.id.mic_layout).hide()
      findViewById<LinearLayout>(R.id.flash_layout).hide()
      findViewById<LinearLayout>(R.id.af_layout).hide()
      findViewById<LinearLayout>(R.id.filter_layout).hide()
    } else {
      findViewById<IconTextView>(R.id.mirror_iv).show()
      findViewById<IconTextView>(R.id.switch_iv).show()
      findViewById<LinearLayout>(R.id.mic_layout).show()
      findViewById<LinearLayout>(R.id.flash_layout).show()
      findViewById<LinearLayout>(R.id.af_layout).show()
      findViewById<LinearLayout>(R.id.filter_layout).show()
    }
  }
}
