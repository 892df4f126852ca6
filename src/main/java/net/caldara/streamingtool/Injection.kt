/*
 * Hands out ViewModel factories: the main factory gets a Repository built over the shared network
 * service, and the streaming factory gets the given uri.
 */
package net.caldara.streamingtool

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import net.caldara.streamingtool.api.networkService
import net.caldara.streamingtool.data.Repository
import net.caldara.streamingtool.ui.main.MainViewModel
import net.caldara.streamingtool.ui.streaming.StreamingViewModel

/**
 * 用于为 ViewModel 实例提供构造参数（依赖项）。
 */
object Injection {

    /**
     * Each call builds a new Repository, so every factory holds its own.
     */
    private fun provideRepository(): Repository =
        Repository(networkService)

    /**
     * 创建 [MainViewModel] 的工厂。
     */
    fun provideMainViewModelFactory(context: Application): ViewModelProvider.NewInstanceFactory =
        MainViewModel.FACTORY(context, provideRepository())

    /**
     * 创建 [StreamingViewModel] 的工厂。
     */
    fun provideStreamingViewModelFactory(
        context: Application,
        uri: String
    ): ViewModelProvider.NewInstanceFactory =
        StreamingViewModel.FACTORY(context, uri)
}
