package net.caldara.streamingtool

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; work on other threads (network, sockets) may take a while. */
fun waitFor(done: () -> Boolean) {
    // Ten seconds in all; each turn runs the due main-looper tasks, then sleeps 10 ms, and past
    // the deadline check throws "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
