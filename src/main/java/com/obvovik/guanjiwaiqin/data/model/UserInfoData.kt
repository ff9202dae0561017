package com.obvovik.guanjiwaiqin.data.model

/**
 * 用户资料（GSON）
 */
data class UserInfoData(
    val userId: Long? = null,
    val id: Long? = null,
    val mobile: String? = null,
    val phone: String? = null,
    val nickname: String? = null,
    val userName: String? = null,
    val avatar: String? = null,
)
