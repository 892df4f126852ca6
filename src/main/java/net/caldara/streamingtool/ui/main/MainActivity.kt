/*
 * Shows MainFragment as the whole content view. It is added only on a fresh start, because a
 * recreated activity gets it back from the fragment manager.
 */
package net.caldara.streamingtool.ui.main

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
          .replace(android.R.id.content, MainFragment.newInstance())
          .commitNow()
    }
  }
}
