/*
 * Manual launcher under Robolectric that builds MainActivity through its full start-up lifecycle,
 * then prints the Application and Activity class names and every visible text on the screen.
 */
package com.obvovik.guanjiwaiqin

import com.obvovik.guanjiwaiqin.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * 启动入口（README）：在 Robolectric 里以本应用的 Application 打开启动页，后端指向替身，打印屏幕上的文字。
 * 默认测试不跑它：mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Reading Backend.server starts the server and sets api.base.url; this is skipped when the
        // property is already given on the command line.
        if (System.getProperty("api.base.url") == null) println("后端替身：${Backend.server.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${activity.application.javaClass.simpleName} / ${activity.javaClass.simpleName}")
        screenTexts(activity.window.decorView).forEach(::println)
    }
}
