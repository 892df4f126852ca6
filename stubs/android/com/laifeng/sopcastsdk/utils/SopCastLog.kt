// Stand-in for the streaming SDK's log switch (the SDK is not served by any registry here).
package com.laifeng.sopcastsdk.utils

import android.util.Log

object SopCastLog {
    private var open = false

    fun isOpen(open: Boolean) {
        this.open = open
    }

    fun d(tag: String, msg: String) {
        if (open) Log.d(tag, msg)
    }
}
