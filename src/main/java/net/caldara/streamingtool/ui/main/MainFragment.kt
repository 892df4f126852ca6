/*
 * Main screen that scans a QR code and opens the streaming screen with the address the scan
 * yields. Tapping the scan image checks the camera, storage and audio permissions, then starts the
 * scanner and waits for its result. The scanned text goes to MainViewModel, and this fragment
 * observes that view model's uri and error LiveData. After acting on a value, each observer clears
 * it through the view model, so each value is handled once.
 */
package net.caldara.streamingtool.ui.main

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.jakewharton.rxbinding3.view.clicks
import com.skateboard.zxinglib.CaptureActivity
import com.tbruyelle.rxpermissions2.RxPermissions

import net.caldara.streamingtool.R
import net.caldara.streamingtool.Injection
import net.caldara.streamingtool.showSnackShort
import net.caldara.streamingtool.ui.streaming.StreamingActivity

class MainFragment : Fragment() {

  companion object {
    private const val REQUEST_SCAN = 1001
    fun newInstance() = MainFragment()
  }

  private lateinit var viewModel: MainViewModel

  private val rxPermission: RxPermissions by lazy { RxPermissions(this) }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {

    return inflater.inflate(R.layout.main_fragment, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    val factory = Injection.provideMainViewModelFactory(requireContext().applicationContext as Application)
    // The view model is scoped to this fragment, so it survives configuration changes and the
    // observers below reattach to the same uri and error values.
    viewModel = ViewModelProvider(this, factory).get(MainViewModel::class.java)
    activity?.setTitle(getString(R.string.main_lab))

    requireView().findViewById<ImageView>(R.id.scan_iv)
        .apply {
          // ensure emits one boolean per click, true only when all three permissions are granted,
          // so the check runs again on every tap.
          clicks()
              .compose(rxPermission.ensure(
                  Manifest.permission.CAMERA,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  Manifest.permission.RECORD_AUDIO
              ))
              .subscribe {
                // REQUEST_SCAN lets onActivityResult below recognise the scanner's reply.
                if (it) this@MainFragment.startActivityForResult(Intent(activity, CaptureActivity::class.java),
                    REQUEST_SCAN)
                else showSnackShort(getString(R.string.request_permission))
              }
        }
    // A null error is the cleared state set by onSnackBarShown, so it shows nothing.
    viewModel.error.observe(this, Observer { error ->
      if (error != null) {
        showSnackShort(error)
        viewModel.onSnackBarShown()
      }
    })
    // Any value set on uri opens StreamingActivity, including an empty string when no push module
    // matched. Clearing it afterwards keeps a re-subscribing observer from opening it again.
    viewModel.uri.observe(this, Observer { uri->
      if (uri != null) {
        startActivity(Intent(activity, StreamingActivity::class.java)
            .apply { putExtra("extra_uri", uri) })
        viewModel.onStreamingOpened()
      }
    })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Cancelled scans and replies to other requests are ignored, so no message is shown for them.
    if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK) {
      // A missing scan result becomes an empty string, which fetchStreamingUri rejects with the QR
      // code error message.
      val text = data?.getStringExtra(CaptureActivity.KEY_DATA) ?: ""
      viewModel.fetchStreamingUri(text)
    }
  }
}
