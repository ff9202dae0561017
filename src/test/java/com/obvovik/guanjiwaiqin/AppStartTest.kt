/*
 * Checks that Robolectric boots the manifest's App and that a fresh MainActivity with no cached
 * login shows the login form and the location controls but not the logout button.
 */
package com.obvovik.guanjiwaiqin

import android.widget.TextView
import com.obvovik.guanjiwaiqin.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsFromManifestAndShowsLoginForm() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = screenTexts(activity.window.decorView)
        // The two inputs are empty, so screenTexts reports them by their hints.
        assertTrue(texts.containsAll(listOf("手机号", "验证码", "获取验证码", "登录", "定位", "收藏当前位置")))
        assertEquals(false, texts.contains("退出登录"))
    }
}
