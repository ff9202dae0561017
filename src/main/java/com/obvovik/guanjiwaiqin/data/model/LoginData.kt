package com.obvovik.guanjiwaiqin.data.model

/**
 * 登录返回（GSON）
 */
data class LoginData(
    val accessToken: String = "",
    val token: String = "",
)
