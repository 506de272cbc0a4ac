/*
 * Lets a touch start on a child and turns it into a drag once it moves past the touch slop.
 * onInterceptTouchEvent watches the gesture on the way to the children and takes it over once the
 * slop is passed; from then on onTouchEvent moves the view by the finger's travel through moveBy,
 * which shifts the translation and clamps it to the parent.
 */
package com.talradex.quickback.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A container the user can drag around its parent (a floating ad). Taps still reach its
 * children; a move past the touch slop drags the whole view, kept inside the parent.
 */
class FloatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX; downY = ev.rawY
                lastX = downX; lastY = downY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (!dragging && (abs(ev.rawX - downX) > touchSlop || abs(ev.rawY - downY) > touchSlop)) {
                dragging = true
                // The last point restarts here, so the view follows the travel after the slop
                // instead of jumping by the slop itself.
                lastX = ev.rawX; lastY = ev.rawY
            }
        }
        return dragging
    }

    /**
     * Always returns true, so once this view gets the gesture it keeps it; when no child takes the
     * down event, the moves come straight here and drag at once, without the slop.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX; downY = event.rawY
                lastX = downX; lastY = downY
            }
            MotionEvent.ACTION_MOVE -> {
                moveBy(event.rawX - lastX, event.rawY - lastY)
                lastX = event.rawX; lastY = event.rawY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }

    private fun moveBy(dx: Float, dy: Float) {
        val parent = parent as? View
        var tx = translationX + dx
        var ty = translationY + dy
        if (parent != null) {
            // The allowed translation keeps the view's edges inside the parent: left 100, right
            // 300 and a parent 400 wide give -100 to 100. The upper bound is raised to the lower
            // one, so a view wider than the parent gets a single allowed value instead of an empty
            // range, which coerceIn would reject.
            tx = tx.coerceIn(-left.toFloat(), (parent.width - right).toFloat().coerceAtLeast(-left.toFloat()))
            ty = ty.coerceIn(-top.toFloat(), (parent.height - bottom).toFloat().coerceAtLeast(-top.toFloat()))
        }
        translationX = tx
        translationY = ty
    }
}
