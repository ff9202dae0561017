package com.obvovik.guanjiwaiqin.data.place

/**
 * 本地收藏地点（GSON）
 */
data class SavedPlace(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val address: String?,
    val updatedAt: Long,
)
