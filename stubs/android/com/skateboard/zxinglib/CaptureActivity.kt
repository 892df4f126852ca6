// Stand-in for the QR scanner's capture screen (a camera device, not rebuilt here): a plain activity;
// a scan result comes back to its caller as the text extra KEY_DATA.
package com.skateboard.zxinglib

import android.app.Activity

class CaptureActivity : Activity() {
    companion object {
        const val KEY_DATA = "key_data"
    }
}
