package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

/**
 * 替身：androidx.core 的 ContextCompat（Maven Central 上没有 androidx.core），
 * 只有用到的两个方法，直接交给框架自己的 Context 调用（minSdk 28）。
 */
object ContextCompat {

    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
