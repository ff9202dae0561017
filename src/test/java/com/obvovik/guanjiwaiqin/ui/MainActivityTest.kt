/*
 * Drives MainActivity the way a user would. Buttons are found by label and inputs by hint, among
 * visible views only. Logins go against the shared Backend.server, and locations come from
 * Robolectric's LocationManager shadow.
 */
package com.obvovik.guanjiwaiqin.ui

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.obvovik.guanjiwaiqin.Backend
import com.obvovik.guanjiwaiqin.screenTexts
import com.obvovik.guanjiwaiqin.visibleViews
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit creates a new test instance per method, so each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val root = activity.window.decorView

    /**
     * first throws when no visible button has that label, so tapping a button on a hidden panel
     * fails the test.
     */
    private fun tap(label: String) = visibleViews(root).first { it is Button && it.text.toString() == label }.performClick()

    private fun type(hint: String, text: String) =
        visibleViews(root).filterIsInstance<EditText>().first { it.hint.toString() == hint }.setText(text)

    /** 等后台请求的结果回到主线程 */
    private fun await(text: String) {
        // Up to 300 rounds of draining the main looper and sleeping 10 ms, about 3 seconds,
        // because results are posted from an IO thread and may not be queued yet.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (screenTexts(root).any { it.contains(text) }) return
            Thread.sleep(10)
        }
        throw AssertionError("屏幕上没有：$text\n${screenTexts(root)}")
    }

    @Test
    fun loginShowsUserThenLogoutShowsForm() {
        val server = Backend.server
        type("手机号", "13900000001")
        tap("获取验证码")
        await("验证码已发送")
        type("验证码", server.codes.getValue("13900000001"))
        tap("登录")
        await("当前用户：13900000001")
        tap("退出登录")
        // Logout re-renders on the click itself, so no await is needed.
        assertTrue(screenTexts(root).contains("获取验证码"))
    }

    @Test
    fun savePlaceNeedsNameAndFix() {
        tap("收藏当前位置")
        await("请输入地点名称")
        type("地点名称", "仓库")
        tap("收藏当前位置")
        await("尚未定位，无法收藏")

        // Granted before tapping, so locate calls relocate directly instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tap("定位")
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The simulated GPS fix at 31.2, 121.5 is what the saved entry shows afterwards.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5; time = System.currentTimeMillis() })
        await("定位状态：OK")
        tap("收藏当前位置")
        await("仓库：31.2, 121.5")
    }
}
