/*
 * Helpers for the UI tests. visibleViews walks the view tree depth-first, pruning any subtree
 * whose root is not VISIBLE. screenTexts then takes each visible TextView, Buttons and EditTexts
 * included, and reads its text or its hint.
 */
package com.obvovik.guanjiwaiqin

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.ApiStubServer

/** 屏幕上可见的控件 */
fun visibleViews(view: View): List<View> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleViews(view.getChildAt(it)) }
    else -> listOf(view)
}

/** 屏幕上可见的文字（EditText 为空时取提示） */
fun screenTexts(view: View): List<String> = visibleViews(view).filterIsInstance<TextView>()
    .map { it.text.toString().ifEmpty { it.hint?.toString().orEmpty() } }.filter { it.isNotEmpty() }

/** 整个测试 JVM 共用一个后端替身，RetrofitClient 指向它 */
object Backend {
    /**
     * The property is set inside the object's initialiser, so it exists from the first time
     * anything touches Backend.
     */
    val server = ApiStubServer().also { System.setProperty("api.base.url", it.baseUrl) }
}
