/*
 * Turns a two-argument ViewModel constructor into a function that builds factories holding one
 * Application and one argument.
 */
package net.caldara.streamingtool

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

inline fun <reified T : ViewModel, A> singleArgAndroidViewModelFactory(
    crossinline constructor: (context: Application, arg1: A) -> T
): (context: Application, arg1: A) -> ViewModelProvider.NewInstanceFactory {
    return { c, a ->
        object : ViewModelProvider.NewInstanceFactory() {
            override fun <VM : ViewModel> create(modelClass: Class<VM>): VM {
                // modelClass is ignored; the constructed T is cast to whatever type the caller
                // asked for.
                return constructor(c, a) as VM
            }
        }
    }
}
