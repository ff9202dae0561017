package com.obvovik.guanjiwaiqin.service

/**
 * 认证操作结果
 */
data class LoginResult(val success: Boolean, val message: String = "")
