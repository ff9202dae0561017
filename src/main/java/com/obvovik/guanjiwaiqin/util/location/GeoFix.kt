package com.obvovik.guanjiwaiqin.util.location

/** 一次定位结果。*/
data class GeoFix(val latitude: Double, val longitude: Double, val altitude: Double?, val accuracy: Float, val timestamp: Long, val provider: String)
