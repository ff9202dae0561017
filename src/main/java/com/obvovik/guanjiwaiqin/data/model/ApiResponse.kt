package com.obvovik.guanjiwaiqin.data.model

/**
 * 接口统一返回结构（GSON，字段均带默认值）
 */
data class ApiResponse<T>(
    val success: Boolean = false,
    val msg: String = "",
    val data: T? = null,
)
