/*
 * Switches among its children by index and attaches retry actions to them. setState drives the
 * visibility, and both listener forms reuse it and then look up the state's retry view through
 * retryView.
 */
package com.talradex.quickback.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.talradex.quickback.R

/**
 * A frame whose children are its states: child n is state n. Showing a state shows that child
 * and hides the others. A state shown with a listener calls it when its view with id "retry"
 * (or, without one, the state's own view) is tapped.
 */
class MultiStateLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface Listener {
        fun onRetry()
    }

    interface ErrorStateListener {
        fun onRetryClick()
    }

    fun setState(state: Int) {
        for (i in 0 until childCount) {
            // A state with no matching child, such as -1, hides every child.
            getChildAt(i).visibility = if (i == state) View.VISIBLE else View.GONE
        }
    }

    fun showState(state: Int) = setState(state)

    /** Shows the state and makes its retry view call the listener. */
    fun setListener(state: Int, listener: Listener) {
        setState(state)
        // setOnClickListener replaces the previous one, so showing a state again with a new
        // listener drops the old action.
        retryView(state)?.setOnClickListener { listener.onRetry() }
    }

    fun showState(state: Int, listener: ErrorStateListener) {
        setState(state)
        retryView(state)?.setOnClickListener { listener.onRetryClick() }
    }

    private fun retryView(state: Int): View? {
        val stateView = getChildAt(state) ?: return null
        // findViewById also checks the state view itself; a missing child gives null and no
        // listener is set.
        return stateView.findViewById(R.id.retry) ?: stateView
    }
}
