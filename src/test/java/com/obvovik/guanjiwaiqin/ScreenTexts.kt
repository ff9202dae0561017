package com.obvovik.guanjiwaiqin

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** 屏幕上可见的文字（EditText 为空时取提示） */
fun screenTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
    view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString().orEmpty() }).filter { it.isNotEmpty() }
    else -> emptyList()
}
