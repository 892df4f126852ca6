/*
 * Small UI helpers: snackbars and toasts on fragments and activities, a chronometer that counts
 * from the moment it starts, views that fade in or out over 500 ms, and a raw float read of a
 * dimension resource through one shared TypedValue.
 */
package net.caldara.streamingtool

import android.app.Activity
import android.content.res.Resources
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Chronometer
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

const val ANIMATOR_DURATION = 500L

fun Fragment.showSnackShort(msg: String) {
    // Does nothing while the fragment has no view.
    view?.let { Snackbar.make(it, msg, Snackbar.LENGTH_SHORT).show() }
}

fun Fragment.showSnackLong(msg: String) {
    view?.let { Snackbar.make(it, msg, Snackbar.LENGTH_LONG).show() }
}

fun Activity.showSnackShort(msg: String) {
    Snackbar.make(window.decorView.rootView, msg, Snackbar.LENGTH_SHORT).show()
}

fun Activity.showSnackLong(msg: String) {
    Snackbar.make(window.decorView, msg, Snackbar.LENGTH_LONG).show()
}

fun Activity.showToastShort(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Activity.showToastLong(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

fun Chronometer.startTimer() {
    base = SystemClock.elapsedRealtime()
    start()
}

fun Chronometer.stopTimer() {
    stop()
    base = SystemClock.elapsedRealtime()
}

/**
 * A new animation is built on each read, so no two views share one.
 */
val View.showAction get() = AlphaAnimation(0f, 1f).apply {
    duration = ANIMATOR_DURATION
}
val View.hideAction get() = AlphaAnimation(1f, 0f).apply {
    duration = ANIMATOR_DURATION
}

fun View.show() {
    if (visibility != View.VISIBLE) {
        startAnimation(showAction)
        visibility = View.VISIBLE
    }
}

/**
 * With hold true the view keeps its layout space (INVISIBLE); with false it gives it up (GONE). A
 * view that is not visible is left as it is.
 */
fun View.hide(hold: Boolean = true) {
    if (visibility == View.VISIBLE) {
        startAnimation(hideAction)
        visibility = if (hold) View.INVISIBLE else View.GONE
    }
}

val tmpValue = TypedValue()
fun Resources.getDimensionRaw(resId: Int): Float {
    // The lock keeps callers on different threads from overwriting each other's lookup in the
    // shared tmpValue.
    synchronized(tmpValue) {
        getValue(resId, tmpValue, true)
        return TypedValue.complexToFloat(tmpValue.data)
    }
}
