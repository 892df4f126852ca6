// Stand-in for the streaming SDK's configurations (the SDK is not served by any registry here):
// builders that keep what is set, with only the members the app calls.
package com.laifeng.sopcastsdk.configuration

class CameraConfiguration(val orientation: Orientation, val facing: Facing, val rotation: Rotation) {
    enum class Orientation { PORTRAIT, LANDSCAPE }

    enum class Facing { FRONT, BACK }

    enum class Rotation {
        ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270;

        companion object {
            /** Takes the display's rotation number, Surface.ROTATION_0 to ROTATION_270. */
            fun valueOf(rotation: Int) = entries[rotation]
        }
    }

    class Builder {
        private var orientation = Orientation.PORTRAIT
        private var facing = Facing.FRONT
        private var rotation = Rotation.ROTATION_0

        fun setOrientation(orientation: Orientation) = apply { this.orientation = orientation }
        fun setFacing(facing: Facing) = apply { this.facing = facing }
        fun setRotation(rotation: Rotation) = apply { this.rotation = rotation }
        fun build() = CameraConfiguration(orientation, facing, rotation)
    }
}

class VideoConfiguration(val width: Int, val height: Int, val minBps: Int, val maxBps: Int) {
    class Builder {
        private var width = 0
        private var height = 0
        private var minBps = 0
        private var maxBps = 0

        fun setSize(width: Int, height: Int) = apply { this.width = width; this.height = height }
        fun setBps(minBps: Int, maxBps: Int) = apply { this.minBps = minBps; this.maxBps = maxBps }
        fun build() = VideoConfiguration(width, height, minBps, maxBps)
    }
}

class AudioConfiguration(val aec: Boolean, val frequency: Int, val channelCount: Int) {
    class Builder {
        private var aec = false
        private var frequency = 0
        private var channelCount = 0

        fun setAec(aec: Boolean) = apply { this.aec = aec }
        fun setFrequency(frequency: Int) = apply { this.frequency = frequency }
        fun setChannelCount(channelCount: Int) = apply { this.channelCount = channelCount }
        fun build() = AudioConfiguration(aec, frequency, channelCount)
    }
}
