/*
 * Rebuilds the cached user from Prefs keys: fromPrefs gives null unless login_status is true, and
 * otherwise reads each field with the Prefs defaults, so a missing key yields 0 or an empty string
 * rather than failing.
 */
package com.obvovik.guanjiwaiqin.data.model

import com.obvovik.guanjiwaiqin.util.Prefs

/**
 * 本地缓存的当前用户（由 UserService.saveUserInfo 写入 Prefs）
 */
data class UserData(
    val userId: Long,
    val phone: String,
    val name: String,
    val avatar: String,
) {
    companion object {
        fun isLoggedIn(): Boolean = Prefs.getBoolean("login_status")

        /** 未登录时返回 null */
        fun fromPrefs(): UserData? {
            if (!isLoggedIn()) return null
            return UserData(
                userId = Prefs.getLong("user_id"),
                phone = Prefs.getString("user_phone"),
                name = Prefs.getString("user_name"),
                avatar = Prefs.getString("user_avatar"),
            )
        }
    }
}
