/*
 * Turns scanned QR text into a streaming address for the main screen. fetchStreamingUri parses the
 * text and, if it is usable, asks the repository from a coroutine. The result lands in uri and any
 * failure in error. The screen observes both and resets them through onStreamingOpened and
 * onSnackBarShown.
 */
package net.caldara.streamingtool.ui.main

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import net.caldara.streamingtool.R
import net.caldara.streamingtool.data.Repository
import net.caldara.streamingtool.singleArgAndroidViewModelFactory

class MainViewModel(context: Application,
                    private val repository: Repository
) : AndroidViewModel(context) {

  companion object {
    val FACTORY by lazy { singleArgAndroidViewModelFactory(::MainViewModel) }
    private const val ISCHOOL_PROTOCOL = "ischool://"
  }

  private val _error = MutableLiveData<String>()
  val error:LiveData<String> = _error

  private val _uri = MutableLiveData<String>()
  val uri:LiveData<String> = _uri

  fun onSnackBarShown() {
    _error.value = null
  }

  fun onStreamingOpened() {
    _uri.value = null
  }

  fun fetchStreamingUri(scanResult: String) {
    // Any text containing rtmp anywhere is passed through whole, and the repository then returns
    // it without using id or hmac.
    val rtmp = if (scanResult.contains("rtmp")) scanResult else ""
    var id = ""
    var hmac = ""
    if (scanResult.contains(ISCHOOL_PROTOCOL)) {
      val tokens = scanResult.substringAfter(ISCHOOL_PROTOCOL).split("|")
      if (tokens.count() >= 2) {
        hmac = tokens[0]
        id = tokens[1]
      }
    }

    // If neither form was found, the error is set and no request is made.
    if (rtmp.isEmpty() && id.isEmpty()) {
      _error.value = getApplication<Application>().getString(R.string.qr_code_error)
      return
    }

    viewModelScope.launch {
      try {
        // An empty result still reaches the screen, while failures go to error with the exception
        // message.
        _uri.value = repository.getStreamingUrl(rtmp, id, hmac)
      } catch (e: Exception) {
        e.printStackTrace()
        _error.value = getApplication<Application>()
            .getString(R.string.fetch_streaming_uri_fail, e.message)
      }
    }
  }
}
