/*
 * Application subclass that installs MultiDex when the base context attaches and exposes itself
 * through a companion object so any code can reach the application context.
 */
package net.caldara.streamingtool

import android.app.Application
import android.content.Context
import android.os.Process
import androidx.multidex.MultiDex
import kotlin.system.exitProcess

class App: Application() {

    companion object {
        lateinit var instance: Application
        /**
         * Reading this before onCreate has set instance throws, because instance is lateinit.
         */
        val applicationContext: Context get() = instance.applicationContext
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // 监听app的异常崩溃信息
        Thread.setDefaultUncaughtExceptionHandler { _, _ ->
            Process.killProcess(Process.myPid())
            // The handler kills the app's own process, so any uncaught exception on any thread
            // ends the app.
            exitProcess(0)
        }


    }
}
