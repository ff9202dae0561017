package com.obvovik.guanjiwaiqin.data.model

/**
 * 获取短信验证码请求
 */
data class SendSmsRequest(
    val phone: String,
    val type: Int,
)
