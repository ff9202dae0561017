package com.obvovik.guanjiwaiqin.util

import android.content.Context
import oaid.OaidService

/**
 * 上报用设备标识
 */
object TrackManager {

    /** 设备 OAID，由手机的设备标识服务发放 */
    fun getOaid(context: Context): String = OaidService.getOaid(context)
}
