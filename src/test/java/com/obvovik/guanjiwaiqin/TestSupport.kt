package com.obvovik.guanjiwaiqin

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.ApiStubServer

/** 屏幕上可见的文字（EditText 为空时取提示） */
fun screenTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
    view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString().orEmpty() }).filter { it.isNotEmpty() }
    else -> emptyList()
}

/** 整个测试 JVM 共用一个后端替身，RetrofitClient 指向它 */
object Backend {
    val server = ApiStubServer().also { System.setProperty("api.base.url", it.baseUrl) }
}
