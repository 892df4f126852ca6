package net.caldara.streamingtool.ui.streaming

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.laifeng.sopcastsdk.configuration.CameraConfiguration
import com.laifeng.sopcastsdk.ui.CameraLivingView
import com.laifeng.sopcastsdk.video.effect.BeautyEffect
import com.laifeng.sopcastsdk.video.effect.GrayEffect
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.TimeUnit
import net.caldara.streamingtool.R
import net.caldara.streamingtool.view.CustomFont
import net.caldara.streamingtool.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StreamingActivityTest {

    /** Stands for the RTMP server: it accepts TCP connections on loopback. */
    private val rtmpServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
    /**
     * Port 0 picked a free port, so the address is built from the bound port.
     */
    private val uri = "rtmp://127.0.0.1:${rtmpServer.localPort}/live/course"

    @After
    fun tearDown() {
        rtmpServer.close()
        // Drops the TestScheduler handler that controlsHideWhileStreaming installs, which would
        // otherwise stay in force for later tests.
        RxJavaPlugins.reset()
    }

    private lateinit var controller: ActivityController<StreamingActivity>

    private fun launch(uri: String = this.uri): StreamingActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), StreamingActivity::class.java).putExtra("extra_uri", uri)
        controller = Robolectric.buildActivity(StreamingActivity::class.java, intent).setup()
        val activity = controller.get()
        // Robolectric leaves the window hidden from the app's side; the window manager would show it.
        activity.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        // Runs what the activity posted during setup, now that the window counts as visible.
        idle()
        return activity
    }

    /**
     * With zero duration only tasks already due run. A longer duration moves the looper clock
     * forward, and that clock drives the timer text.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private val StreamingActivity.liveView get() = findViewById<CameraLivingView>(R.id.live_view)
    /**
     * ViewModelProvider on the activity returns the instance the activity already holds, so this
     * reads the live model.
     */
    private val StreamingActivity.model get() = ViewModelProvider(this)[StreamingViewModel::class.java]
    private fun StreamingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun StreamingActivity.visibility(id: Int) = findViewById<View>(id).visibility

    private fun StreamingActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** A touch on the preview; with [up], a whole tap. */
    private fun StreamingActivity.touch(up: Boolean = false) {
        // Dispatched through the activity, so the touch reaches whatever view lies under the
        // point.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        if (up) dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()
    }

    private fun startStreaming() = launch().apply {
        click(R.id.record_btn)
        waitFor { liveView.living }
    }

    @Test
    fun open() {
        val activity = launch()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertNull(activity.supportActionBar)
        val live = activity.liveView
        assertEquals(CameraConfiguration.Orientation.PORTRAIT, live.camera!!.orientation)
        assertEquals(CameraConfiguration.Facing.FRONT, live.camera!!.facing)
        // Expects portrait and the front camera, 720x1280 video between 400 and 1100 bps, and
        // echo-cancelled mono audio at 16000 Hz.
        assertEquals(listOf(720, 1280, 400, 1100), live.video!!.run { listOf(width, height, minBps, maxBps) })
        assertEquals(listOf(true, 16000, 1), live.audio!!.run { listOf(aec, frequency, channelCount) })
        assertNotNull(live.rtmpPacker)
        assertEquals(Pair(720, 1280), live.rtmpSender!!.videoParams)
        assertEquals(
            listOf(R.string.mic_on_icon, R.string.flash_off_icon, R.string.af_on_icon).map { activity.getString(it) },
            listOf(R.id.mic_btn, R.id.flash_btn, R.id.af_btn).map { activity.text(it) }
        )
    }

    @Test
    @Config(qualifiers = "land")
    fun openInLandscape() {
        val live = launch().liveView
        assertEquals(CameraConfiguration.Orientation.LANDSCAPE, live.camera!!.orientation)
        // The landscape qualifier swaps the size to 1280x720.
        assertEquals(listOf(1280, 720), live.video!!.run { listOf(width, height) })
    }

    @Test
    fun startAndStop() {
        val activity = launch()
        activity.click(R.id.record_btn)
        assertEquals(activity.getString(R.string.streaming_stop), activity.text(R.id.record_btn))
        // The stop label and red dot show at once, before the connection completes.
        assertEquals(View.VISIBLE, activity.visibility(R.id.red_point_view))
        rtmpServer.accept().close()
        waitFor { activity.liveView.living }
        assertEquals(uri, activity.liveView.rtmpSender!!.url)
        assertEquals(View.GONE, activity.visibility(R.id.connecting_progress))
        assertEquals(1100, activity.model.currentBps.value)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        idle(Duration.ofSeconds(3))
        assertEquals("00:03", activity.text(R.id.timer_view))
        // To the background and back: the stream goes on, neither reconnected nor restarted.
        controller.pause().stop().restart().start().resume()
        idle()
        // The value is unchanged, so the lifecycle round trip did not reset the timer.
        assertEquals("00:03", activity.text(R.id.timer_view))

        activity.click(R.id.record_btn)
        assertEquals(activity.getString(R.string.streaming_start), activity.text(R.id.record_btn))
        assertFalse(activity.liveView.living)
        assertEquals(0, activity.model.currentBps.value)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals("00:00", activity.text(R.id.timer_view))
    }

    @Test
    fun failureStopsTheStream() {
        // Closed before launch, so the connect is refused on the sender's thread and onPublishFail
        // arrives posted to the main thread.
        rtmpServer.close()
        val activity = launch()
        activity.click(R.id.record_btn)
        // Polled because the failure comes back from another thread.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.streaming_fail), ShadowToast.getTextOfLatestToast())
        assertEquals(false, activity.model.streaming.value)
        assertEquals(activity.getString(R.string.streaming_start), activity.text(R.id.record_btn))
    }

    @Test
    fun disconnectStopsTheStream() {
        val activity = startStreaming()
        // Called directly, as the SDK would on a dropped link.
        activity.liveView.rtmpSender!!.listener!!.onDisConnected()
        idle()
        assertEquals(activity.getString(R.string.streaming_fail), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.liveView.living)
    }

    @Test
    fun bitrateFollowsTheNetwork() {
        val activity = startStreaming()
        val network = activity.liveView.rtmpSender!!.listener!!
        fun report(good: Boolean): Int? {
            if (good) network.onNetGood() else network.onNetBad()
            idle()
            return activity.model.currentBps.value
        }
        // Traced: good at 1100 stays 1100, bad drops 100 to 1000, and good adds 50 to 1050. Six
        // bads then reach 450. A seventh bad stays at 450, neither 350 nor the 400 minimum, so a
        // step that would leave the 400 to 1100 range is not taken.
        assertEquals(1100, report(true))
        assertEquals(1000, report(false))
        assertEquals(1050, report(true))
        repeat(6) { report(false) }
        assertEquals(450, report(false))
        assertEquals(450, activity.liveView.bps)
    }

    @Test
    fun cameraControls() {
        val activity = launch()
        val live = activity.liveView
        activity.click(R.id.mirror_iv)
        assertEquals(Pair(true, true), live.mirrored)
        activity.click(R.id.switch_iv)
        assertFalse(live.frontCamera)
        activity.click(R.id.mic_btn)
        assertTrue(live.muted)
        assertEquals(activity.getString(R.string.mic_off_icon), activity.text(R.id.mic_btn))
        activity.click(R.id.flash_btn)
        assertTrue(live.torch)
        assertEquals(activity.getString(R.string.flash_on_icon), activity.text(R.id.flash_btn))
        activity.click(R.id.af_btn)
        assertFalse(live.autoFocus)
        assertEquals(activity.getString(R.string.af_off_icon), activity.text(R.id.af_btn))

        // A camera that opens again gets the flash and focus settings again.
        live.torch = false
        live.autoFocus = true
        live.cameraListener!!.onOpenSuccess()
        idle()
        assertTrue(live.torch)
        assertFalse(live.autoFocus)
    }

    @Test
    fun filters() {
        val activity = launch()
        val live = activity.liveView
        activity.click(R.id.filter_btn)
        assertEquals(View.VISIBLE, activity.visibility(R.id.filter_choose_layout))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.mic_layout))
        idle(Duration.ofSeconds(1))
        // After a second the record button's text has shrunk to the small icon size.
        assertEquals(activity.resources.getDimension(R.dimen.streaming_icon_small_size),
            activity.findViewById<TextView>(R.id.record_btn).textSize)

        activity.click(R.id.filter_gray_iv)
        // Polled, since the effect may reach the view after the click's idle.
        waitFor { live.currentEffect is GrayEffect }
        assertTrue(activity.findViewById<ImageView>(R.id.filter_gray_iv).foreground is BitmapDrawable)
        // The chosen thumbnail gets a bitmap foreground and the others a plain color one.
        assertTrue(activity.findViewById<ImageView>(R.id.filter_normal_iv).foreground is ColorDrawable)
        assertEquals(View.GONE, activity.visibility(R.id.filter_beauty_control_layout))

        activity.click(R.id.filter_beauty_iv)
        waitFor { live.currentEffect is BeautyEffect }
        assertEquals(View.VISIBLE, activity.visibility(R.id.filter_beauty_control_layout))
        val beauty = live.currentEffect as BeautyEffect
        activity.findViewById<SeekBar>(R.id.tone_sb).progress = 20
        activity.findViewById<SeekBar>(R.id.beauty_sb).progress = 60
        activity.findViewById<SeekBar>(R.id.bright_sb).progress = 10
        // Setting progress in code fires the seek bars' listeners. Beauty 60 gives 0.6 and bright
        // 10 gives 0.1, while tone 20 comes out as -0.2; these are the only points fixed here.
        assertEquals(listOf(-0.2f, 0.6f, 0.1f), listOf(beauty.tone, beauty.beauty, beauty.bright))

        activity.touch(up = true)
        // A full tap closes both panels and brings back the mic row.
        assertEquals(View.GONE, activity.visibility(R.id.filter_choose_layout))
        assertEquals(View.GONE, activity.visibility(R.id.filter_beauty_control_layout))
        assertEquals(View.VISIBLE, activity.visibility(R.id.mic_layout))
    }

    @Test
    fun controlsHideWhileStreaming() {
        val scheduler = TestScheduler()
        // Installed before launch so the hide timer is built on it; time then moves only through
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        val activity = startStreaming()
        activity.touch()
        scheduler.advanceTimeBy(4, TimeUnit.SECONDS)
        activity.touch()
        scheduler.advanceTimeBy(4, TimeUnit.SECONDS)
        idle()
        // Traced: touches come at 0 s and 4 s, and at 8 s the controls still show. At 9 s, five
        // seconds after the last touch, they hide, so each touch restarts a five-second countdown.
        assertEquals(View.VISIBLE, activity.visibility(R.id.mirror_iv))
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        idle()
        assertEquals(View.INVISIBLE, activity.visibility(R.id.mirror_iv))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.mic_layout))

        activity.touch(up = true)
        assertEquals(View.VISIBLE, activity.visibility(R.id.mirror_iv))
        assertEquals(View.VISIBLE, activity.visibility(R.id.mic_layout))
    }

    @Test
    fun backWhileStreaming() {
        val activity = startStreaming()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast())
        // While streaming, the first back press only warns. Once streaming has stopped, back
        // finishes the activity.
        assertFalse(activity.isFinishing)
        activity.click(R.id.record_btn)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun buttonsDrawWithTheIconFont() {
        val button = launch().findViewById<TextView>(R.id.record_btn)
        assertSame(CustomFont.typeface, button.paint.typeface)
        // Not the default typeface, so the icon font really loaded.
        assertNotSame(Typeface.DEFAULT, CustomFont.typeface)
    }
}
