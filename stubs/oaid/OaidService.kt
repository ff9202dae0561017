/*
 * The first call stores a UUID; later calls reuse it.
 */
package oaid

import android.content.Context
import java.util.UUID

/**
 * 替身：手机的设备标识服务（发放 OAID）。真机上由系统服务提供，没有可用的包；
 * 这里每次安装生成一个随机 ID 并保存，之后一直返回同一个。
 */
object OaidService {

    fun getOaid(context: Context): String {
        val sp = context.getSharedPreferences("oaid_service", Context.MODE_PRIVATE)
        return sp.getString("oaid", null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString("oaid", it).apply() }
    }
}
