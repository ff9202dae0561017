/*
 * Initialises Prefs, then RetrofitClient, then UserService at process start, before MainActivity's
 * onCreate can call into any of them.
 */
package com.obvovik.guanjiwaiqin

import android.app.Application
import com.obvovik.guanjiwaiqin.data.network.RetrofitClient
import com.obvovik.guanjiwaiqin.service.UserService
import com.obvovik.guanjiwaiqin.util.Prefs

/**
 * Application：初始化本地存储、网络与用户服务
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        RetrofitClient.init(this)
        UserService.init(this)
    }
}
