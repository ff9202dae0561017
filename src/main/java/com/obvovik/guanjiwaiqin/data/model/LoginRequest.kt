package com.obvovik.guanjiwaiqin.data.model

/**
 * 验证码登录请求
 */
data class LoginRequest(
    val type: Int,
    val platform: Int,
    val mobile: String,
    val loginType: Int,
    val smsCode: String,
    val registrationId: String,
    val deviceToken: String,
)
