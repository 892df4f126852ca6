// Replacement for RxPermissions (not served by any registry here), with only what the app calls.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.reactivex.ObservableTransformer

class RxPermissions(private val fragment: Fragment) {
    companion object {
        private const val REQUEST_CODE = 42
    }

    /** For each item from upstream: true when every permission is granted, else asks for the missing ones and gives false. */
    fun <T> ensure(vararg permissions: String) = ObservableTransformer<T, Boolean> { upstream ->
        upstream.map {
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(fragment.requireContext(), it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) fragment.requestPermissions(missing.toTypedArray(), REQUEST_CODE)
            // Gives false at once while a permission is missing, unlike RxPermissions, which waits
            // for the user's answer before emitting.
            missing.isEmpty()
        }
    }
}
