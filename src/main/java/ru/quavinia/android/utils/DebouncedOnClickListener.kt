/*
 * Click listener that passes a click on to onDebouncedClick only when more than debounceInterval
 * milliseconds have passed since the previous click.
 */
package ru.quavinia.android.utils

import android.view.View
import kotlin.math.abs

abstract class DebouncedOnClickListener(private val debounceInterval: Long) : View.OnClickListener {
    private var lastClickTime: Long = 0

    override fun onClick(clickedView: View) {
        val previousClickTime = lastClickTime
        // The time is stored even for suppressed clicks, so with an interval of 500, clicks at
        // 1000, 1400 and 1800 are all suppressed after the first.
        lastClickTime = System.currentTimeMillis()

        if (abs(lastClickTime - previousClickTime) > debounceInterval) {
            onDebouncedClick(clickedView)
        }
    }

    abstract fun onDebouncedClick(view: View)
}
