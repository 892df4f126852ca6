// Stand-in for the streaming SDK's camera listener (the SDK is not served by any registry here).
package com.laifeng.sopcastsdk.camera

interface CameraListener {
    fun onOpenSuccess()
    fun onOpenFail(error: Int)
    fun onCameraChange()
}
