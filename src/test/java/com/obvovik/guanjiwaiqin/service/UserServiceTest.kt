/*
 * Drives UserService and the Retrofit API against the shared ApiStubServer, reading each sent code
 * from the server's codes map in place of an SMS inbox. Each test uses its own phone number,
 * because Backend.server lives for the whole JVM and keeps codes, accounts and tokens across
 * tests.
 */
package com.obvovik.guanjiwaiqin.service

import android.provider.Settings
import com.obvovik.guanjiwaiqin.Backend
import com.obvovik.guanjiwaiqin.data.network.RetrofitClient
import com.obvovik.guanjiwaiqin.util.Prefs
import com.obvovik.guanjiwaiqin.util.TrackManager
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserServiceTest {

    private val server = Backend.server
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fixes ANDROID_ID before every test so the deviceID header is predictable;
     * headersCarryTokenDeviceIdAndOaid expects device-a to be in effect at login.
     */
    @Before
    fun androidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-a")
    }

    /**
     * Sends a code and asserts that step succeeded, then logs in with the code the server
     * recorded, returning the login result for the caller to check.
     */
    private fun login(phone: String): LoginResult = runBlocking {
        assertEquals(LoginResult(true, "验证码已发送"), UserService.sendSmsCode(phone))
        UserService.loginBySms(phone, server.codes.getValue(phone))
    }

    @Test
    fun sendCodeChecksPhone() = runBlocking {
        // Both refusals come from UserService, because the server accepts any phone; 12345678901
        // has 11 digits yet fails, so the check tests more than length.
        assertEquals("请输入手机号", UserService.sendSmsCode(" ").message)
        assertEquals("请输入正确的手机号", UserService.sendSmsCode("12345678901").message)
        assertEquals(LoginResult(true, "验证码已发送"), UserService.sendSmsCode("13800000001"))
    }

    @Test
    fun loginRefusesWrongOrShortCodeAndCachesUser() = runBlocking {
        UserService.sendSmsCode("13800000002")
        val code = server.codes.getValue("13800000002")
        // Picks a six-digit code that is sure to differ from the real one.
        val wrong = if (code == "000000") "111111" else "000000"
        assertEquals(LoginResult(false, "验证码错误或已失效"), UserService.loginBySms("13800000002", wrong))
        // This refusal has its own message, so the short code is rejected locally. The wrong code
        // above did not use up the real one, because the server removes a code only when phone and
        // code both match.
        assertEquals(LoginResult(false, "请输入正确的验证码"), UserService.loginBySms("13800000002", "12"))
        assertFalse(UserService.isLoggedIn())

        assertEquals(LoginResult(true), UserService.loginBySms("13800000002", code))
        assertTrue(UserService.isLoggedIn())
        assertTrue(Prefs.getString("user_token").isNotEmpty())
        val user = UserService.currentUser()!!
        // 新账号没有昵称：用手机号代替
        assertEquals("13800000002", user.name)
        assertEquals("13800000002", user.phone)
        assertTrue(user.userId > 0)
        // 验证码只能用一次
        assertFalse(UserService.loginBySms("13800000002", code).success)
    }

    @Test
    fun logoutClearsCachedUser() {
        assertTrue(login("13800000003").success)
        // logout is called outside runBlocking, so it is a plain function, and the cached user
        // must be gone as soon as it returns.
        UserService.logout()
        assertFalse(UserService.isLoggedIn())
        assertNull(UserService.currentUser())
    }

    @Test
    fun closeAccountEndsTokenAndClearsUser() = runBlocking {
        assertTrue(login("13800000004").success)
        val token = Prefs.getString("user_token")
        // On the server this drops the account and every token mapped to that phone.
        assertEquals(LoginResult(true), UserService.deactivateAccount())
        assertNull(UserService.currentUser())
        // Putting the old token back makes the next call send it, so the failing getUserInfo
        // proves the server rejects the token, not just that the app forgot it.
        Prefs.putString("user_token", token)
        assertFalse(RetrofitClient.apiService.getUserInfo().success)
    }

    @Test
    fun headersCarryTokenDeviceIdAndOaid() = runBlocking {
        val logged = StringBuilder()
        val logs = object : Handler() {
            override fun publish(r: LogRecord) { logged.appendLine(r.message) }
            override fun flush() {}
            override fun close() {}
        }
        // Collects records from the logger named after OkHttpClient, and only while logging in.
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
        okHttpLog.addHandler(logs)
        assertTrue(login("13800000005").success)
        okHttpLog.removeHandler(logs)
        val token = Prefs.getString("user_token")
        // 日志不含令牌与手机号
        assertTrue(logged.contains("user/login"))
        assertFalse(logged.contains(token) || logged.contains("13800000005"))
        // getFirst would give null for a missing header, so both calls before login send
        // header-token present but empty.
        assertEquals("", server.lastHeaders.getValue("user/sendMsgCode").getFirst("header-token"))
        assertEquals("", server.lastHeaders.getValue("user/login").getFirst("header-token"))
        assertEquals(token, server.lastHeaders.getValue("user/login/info").getFirst("header-token"))
        // The awaken call must still carry device-a, so the deviceID header does not follow this
        // change made after login.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-b")
        RetrofitClient.apiService.userAwaken()
        val info = server.lastHeaders.getValue("user/hw/app/awaken")
        assertEquals(token, info.getFirst("header-token"))
        assertEquals("device-a", info.getFirst("deviceID"))
        assertEquals(TrackManager.getOaid(app), info.getFirst("oaid"))
        // Also non-empty, so the equality above cannot pass with two empty values.
        assertTrue(info.getFirst("oaid").isNotEmpty())
    }

    @Test
    fun sanitizeMessageHidesTechnicalText() {
        // Exception-like text is replaced by a generic notice, while a plain server message passes
        // through unchanged.
        assertEquals("服务暂时不可用，请稍后重试", UserService.sanitizeMessage("java.lang.NullPointerException: x is null"))
        assertEquals("验证码错误", UserService.sanitizeMessage("验证码错误"))
    }

    @Test
    fun reportsReachBackend() = runBlocking {
        // Its own device ID keeps this test's list in server.reports apart from other tests'
        // lists, since the server is shared across the JVM.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-reports")
        assertTrue(RetrofitClient.apiService.userAwaken().success)
        assertTrue(RetrofitClient.apiService.userActivate().success)
        assertTrue(RetrofitClient.apiService.userBehavior().success)
        // The order follows the call order, because the server appends each report as it arrives.
        assertEquals(listOf("user/hw/app/awaken", "user/hw/app/activate", "user/hw/app/track/activate"),
            server.reports["device-reports"])
    }
}
