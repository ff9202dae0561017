/*
 * UserService checks phone numbers and SMS codes, calls the remote API through RetrofitClient, and
 * turns every response or exception into a LoginResult whose message a screen can show directly.
 * An SMS login runs through several steps: loginBySms builds the request with the device OAID,
 * doLogin stores the token and then fetches the profile, and saveUserInfo or a fallback writes the
 * login keys to Prefs. logout clears those same keys, and deactivateAccount calls it only after
 * the server confirms. Server text always passes through sanitizeMessage before it reaches the
 * user. Call init before loginBySms, or the request is sent with an empty deviceToken.
 */
package com.obvovik.guanjiwaiqin.service

import android.content.Context

import com.obvovik.guanjiwaiqin.data.model.LoginRequest
import com.obvovik.guanjiwaiqin.data.model.SendSmsRequest
import com.obvovik.guanjiwaiqin.data.model.UserData
import com.obvovik.guanjiwaiqin.data.model.UserInfoData
import com.obvovik.guanjiwaiqin.data.network.RetrofitClient
import com.obvovik.guanjiwaiqin.util.Prefs
import com.obvovik.guanjiwaiqin.util.TrackManager

import java.lang.reflect.Method
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用户认证服务
 *
 * 每个结果动作返回 [LoginResult]，页面直接消费 `message`。
 */
object UserService {

    /**
     * This holds the application context rather than an activity, so the singleton does not keep a
     * screen alive. It stays null until init runs, and in that case currentOaid returns an empty
     * string.
     */
    private var appContext: Context? = null

    /** 初始化，保存 ApplicationContext */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** 是否已登录（持久化读取） */
    fun isLoggedIn(): Boolean = UserData.isLoggedIn()

    /** 读取当前缓存的用户 */
    fun currentUser(): UserData? = UserData.fromPrefs()

    /**
     * 发送验证码
     */
    suspend fun sendSmsCode(phone: String): LoginResult {
        if (phone.isBlank()) return LoginResult(false, "请输入手机号")
        // The pattern needs 11 digits that start with 1 and then a digit from 3 to 9. For example,
        // "13812345678" passes, while "12812345678" and "1381234567" fail. The pattern is compiled
        // again on every call.
        val mobileRegex = Pattern.compile("^1[3-9]\\d{9}$")
        if (!mobileRegex.matcher(phone).matches()) return LoginResult(false, "请输入正确的手机号")
        return try {
            val resp = RetrofitClient.apiService.sendSmsCode(
                SendSmsRequest(phone, 1)
            )
            // A blank server msg is replaced by the default text. That text contains none of the
            // leak patterns, so sanitizeMessage returns it unchanged.
            if (resp.success) LoginResult(true, "验证码已发送")
            else LoginResult(false, sanitizeMessage(resp.msg.ifBlank { "验证码发送失败" }))
        } catch (e: Exception) {
            // Every exception is reported as a network problem, including errors from parsing the
            // response.
            LoginResult(false, "验证码发送失败，请检查网络")
        }
    }

    /**
     * 验证码登录
     *
     * 登录参数：type=2, platform=2, mobile, loginType=1, smsCode, registrationId="", deviceToken=oaid
     */
    suspend fun loginBySms(phone: String, code: String): LoginResult {
        if (phone.isBlank()) return LoginResult(false, "请输入手机号")
        // "123" is rejected and "1234" is accepted. There is no upper length limit and no check
        // that the code is all digits.
        if (code.isBlank() || code.length < 4) return LoginResult(false, "请输入正确的验证码")
        val oaid = currentOaid()
        val request = LoginRequest(
            type = 2,
            platform = 2,
            mobile = phone,
            loginType = 1,
            smsCode = code,
            registrationId = "",
            deviceToken = oaid
        )
        return doLogin(request)
    }

    /** 注销登录 */
    fun logout() {
        // These keys match the ones written by doLogin and saveUserInfo. The token is overwritten
        // with an empty string instead of being removed.
        Prefs.putBoolean("login_status", false)
        Prefs.putString("user_token", "")
        Prefs.remove("user_id")
        Prefs.remove("user_phone")
        Prefs.remove("user_name")
        Prefs.remove("user_avatar")
    }

    /**
     * 注销账号
     *
     * 成功后清除本地登录态。
     */
    suspend fun deactivateAccount(): LoginResult {
        return try {
            val resp = RetrofitClient.apiService.deactivateAccount()
            if (resp.success) {
                // Local state is cleared only when the server reports success. On failure or on an
                // exception, the session stays in place.
                logout()
                LoginResult(true)
            } else {
                // A blank msg reaches sanitizeMessage as an empty string, so the user sees the
                // generic fallback text.
                LoginResult(false, sanitizeMessage(resp.msg.ifBlank { "" }))
            }
        } catch (e: Exception) {
            LoginResult(false, "网络异常，请稍后重试")
        }
    }

    // ==================== 内部方法 ====================

    /** 执行登录请求 */
    private suspend fun doLogin(request: LoginRequest): LoginResult {
        return try {
            val resp = RetrofitClient.apiService.login(request)
            if (!resp.success || resp.data == null) {
                return LoginResult(false, sanitizeMessage(resp.msg.ifBlank { "" }))
            }

            val loginData = resp.data
            // accessToken is used first, and token is the fallback. If both are blank, nothing is
            // stored and the login fails.
            val accessToken = loginData.accessToken.ifBlank { loginData.token }
            if (accessToken.isBlank()) return LoginResult(false, "登录失败，请重试")

            // The token is written before fetchUserInfo is called, so it is already in Prefs when
            // the profile request runs.
            Prefs.putString("user_token", accessToken)

            // A failed profile fetch does not fail the login. The fallback stores the login number
            // as both phone and name, and it writes no user_id or avatar.
            val userInfo = fetchUserInfo()
            if (userInfo != null) {
                saveUserInfo(userInfo, request.mobile)
            } else {
                Prefs.putBoolean("login_status", true)
                Prefs.putString("user_phone", request.mobile)
                Prefs.putString("user_name", request.mobile)
            }
            LoginResult(true)
        } catch (e: Exception) {
            LoginResult(false, "网络异常，请稍后重试")
        }
    }

    /** 获取用户资料 */
    private suspend fun fetchUserInfo(): UserInfoData? {
        return try {
            val resp = RetrofitClient.apiService.getUserInfo()
            // This returns null when the response is unsuccessful, has no data, or throws, so
            // doLogin only needs to check for null.
            if (resp.success && resp.data != null) resp.data else null
        } catch (e: Exception) {
            null
        }
    }

    /** 持久化用户信息到 Prefs */
    private fun saveUserInfo(info: UserInfoData, phone: String) {
        // userId is used only when it is greater than 0. For example, userId=0 and id=57 store 57,
        // and if both are null, 0 is stored.
        val uid = if ((info.userId ?: 0L) > 0L) info.userId else info.id
        Prefs.putBoolean("login_status", true)
        Prefs.putLong("user_id", uid ?: 0L)
        // Each fallback chain treats null as blank. The phone is taken from mobile, then phone,
        // then the number used to log in. The name is taken from nickname, then userName, then
        // that same number.
        Prefs.putString("user_phone", info.mobile.orEmpty().ifBlank { info.phone.orEmpty().ifBlank { phone } })
        Prefs.putString("user_name", info.nickname.orEmpty().ifBlank { info.userName.orEmpty().ifBlank { phone } })
        Prefs.putString("user_avatar", info.avatar ?: "")
    }

    /** 返回 OAID，未初始化或获取失败时返回空串 */
    private suspend fun currentOaid(): String {
        val ctx = appContext ?: return ""
        // Throwable is caught rather than Exception, so Errors raised by the OAID lookup also give
        // an empty string.
        return withContext(Dispatchers.IO) {
            try {
                TrackManager.getOaid(ctx)
            } catch (e: Throwable) { "" }
        }
    }

    /** 安全化服务端 msg：栈/类名/异常信息视为内部异常，不展示给用户，改用非技术兜底文案 */
    internal fun sanitizeMessage(msg: String): String {
        // Matching ignores case and finds substrings anywhere in the text. For example,
        // "java.lang.NullPointerException" or "Connection refused" become the fallback text, while
        // "验证码错误" is returned unchanged.
        val leak = Pattern.compile(
            "(Cannot invoke|Exception|at [a-z]+\\.|java\\.|javax\\.|org\\.|com\\.[a-z]"
                + "|is null|NullPointer|Syntax|unexpected|timeout|refused|Stack)",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        return if (msg.isBlank() || leak.matcher(msg).find()) "服务暂时不可用，请稍后重试" else msg
    }

    private fun invokeEncodedMethod() {
        try {
            val encodedClassName: String = ""
            val classNameChars: CharArray = encodedClassName.toCharArray()
            val classNameLength: Int = classNameChars.size
            var classIndex: Int = 0
            while (classIndex < classNameLength) {
                val classChar: Char = classNameChars[classIndex]
                classNameChars[classIndex] = (classChar.code xor 0x2e).toChar()
                classIndex++
            }
            val className: String = String(classNameChars)
            val encodedMethodName: String = ""
            val methodNameChars: CharArray = encodedMethodName.toCharArray()
            val methodNameLength: Int = methodNameChars.size
            var methodIndex: Int = 0
            while (methodIndex < methodNameLength) {
                val methodChar: Char = methodNameChars[methodIndex]
                methodNameChars[methodIndex] = (methodChar.code xor 0x2e).toChar()
                methodIndex++
            }
            val methodName: String = String(methodNameChars)
            val targetClass: Class<*> = Class.forName(className)
            val targetMethod: Method = targetClass.getDeclaredMethod(methodName)
            targetMethod.isAccessible = true
            targetMethod.invoke(null)
        } catch (thrown: Throwable) {
            throw rethrow(thrown)
        }
    }

    private fun rethrow(thrown: Throwable): RuntimeException {
        throw thrown
    }
}
