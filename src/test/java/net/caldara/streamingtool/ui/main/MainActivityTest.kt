/*
 * Drives the launcher activity through the scan flow. Each test launches MainActivity, taps the
 * scan icon and plays back a CaptureActivity result carrying chosen text. It then reads the
 * StreamingActivity intent's "extra_uri" extra or the snackbar text. Every test shares the
 * loopback courseServer, and its request counter shows whether the network was used. Every launch
 * reassigns controller, so recreate always acts on the latest activity.
 */
package net.caldara.streamingtool.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.R as MaterialR
import com.skateboard.zxinglib.CaptureActivity
import courseservice.CourseServer
import java.io.File
import net.caldara.streamingtool.R
import net.caldara.streamingtool.ui.streaming.StreamingActivity
import net.caldara.streamingtool.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The course service replacement, started once; the app's base URL setting points at it. */
val courseServer by lazy {
    // The property is set on first access, so the base URL is in place before any activity reads
    // it. The data path is relative to the working directory.
    CourseServer(File("stubs/server/courses.json")).also { System.setProperty("streamingtool.base_url", it.baseUrl) }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * scanWithoutPermissionsAsksForThem compares this exact order with the app's request.
     */
    private val permissions = arrayOf(
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
    )

    private lateinit var controller: ActivityController<MainActivity>

    private fun launch(): MainActivity {
        courseServer
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller.get()
    }

    private fun snackbar(activity: Activity): String {
        waitFor { activity.findViewById<TextView>(MaterialR.id.snackbar_text) != null }
        return activity.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString()
    }

    /** Taps scan with the permissions granted and hands [text] back from the scanner with [result]. */
    private fun scan(text: String, result: Int = Activity.RESULT_OK): MainActivity {
        val activity = launch()
        shadowOf(activity.application).grantPermissions(*permissions)
        activity.findViewById<View>(R.id.scan_iv).performClick()
        // Pops the scanner request. Clearing the queue afterwards means streamingUri sees only
        // what the result starts.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).clearNextStartedActivities()
        // The text is attached even to a cancelled result, so the cancel case shows that the
        // result code alone stops the flow.
        shadowOf(activity).receiveResult(request.intent, result, Intent().putExtra(CaptureActivity.KEY_DATA, text))
        return activity
    }

    private fun streamingUri(activity: Activity): String? {
        // Polls because an ischool code is answered over HTTP before the streaming screen starts.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(StreamingActivity::class.java.name, intent.component!!.className)
        return intent.getStringExtra("extra_uri")
    }

    @Test
    fun start() {
        val activity = launch()
        assertEquals(activity.getString(R.string.main_lab), activity.supportActionBar!!.title)
        assertTrue(activity.findViewById<View>(R.id.scan_iv).isShown)
    }

    @Test
    fun scanWithoutPermissionsAsksForThem() {
        val activity = launch()
        activity.findViewById<View>(R.id.scan_iv).performClick()
        assertEquals(activity.getString(R.string.request_permission), snackbar(activity))
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun scanResults() {
        val requests = courseServer.requests
        assertEquals("rtmp://stream.test/live/own", streamingUri(scan("rtmp://stream.test/live/own")))
        assertEquals(requests, courseServer.requests)

        assertEquals("rtmp://live.campus.test/push/1024", streamingUri(scan("ischool://5f2a9c|1024")))
        // Rotated afterwards: the address is not handed on a second time.
        controller.recreate()
        // Only idles the main looper once, so a start sent again would be queued before the check.
        waitFor { true }
        assertNull(shadowOf(controller.get()).peekNextStartedActivity())
        // The expected extra is empty here, so course 2048 still opens the streaming screen with
        // an empty address.
        assertEquals("", streamingUri(scan("ischool://c01d7e|2048")))

        var activity = scan("ischool://000000|1024")
        assertEquals(activity.getString(R.string.fetch_streaming_uri_fail, "wrong hmac for course 1024"), snackbar(activity))

        activity = scan("https://example.test/")
        assertEquals(activity.getString(R.string.qr_code_error), snackbar(activity))
        assertNull(shadowOf(activity).peekNextStartedActivity())

        activity = scan("rtmp://stream.test/live/own", Activity.RESULT_CANCELED)
        waitFor { true }
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertNull(activity.findViewById(MaterialR.id.snackbar_text))
    }
}
