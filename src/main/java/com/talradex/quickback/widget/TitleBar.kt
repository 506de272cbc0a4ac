/*
 * Inflates its own layout, fills the four views from the layout attributes and hides the actions
 * that got neither text nor icon. Each action calls a listener kept in a field, which the setters
 * replace; the back action falls back to the host Activity's onBackPressed, found by hostActivity
 * through the context's wrappers.
 */
package com.talradex.quickback.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talradex.quickback.R

/**
 * A screen's title bar: back action on the left, the title in the middle, a text action and a
 * most-right action on the right. Layout attributes: tb_title, tb_backText, tb_backIcon,
 * tb_rightText, tb_mostRightText, tb_mostRightIcon. An action without text and icon is hidden.
 * Back finishes the screen (onBackPressed) until a listener is set.
 */
class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val backView: TextView
    private val titleView: TextView
    private val rightTextView: TextView
    private val mostRightView: TextView

    private var onBack: (() -> Unit)? = null
    private var onRightText: (() -> Unit)? = null
    private var onMostRight: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true)
        backView = findViewById(R.id.title_bar_back)
        titleView = findViewById(R.id.title_bar_title)
        rightTextView = findViewById(R.id.title_bar_right_text)
        mostRightView = findViewById(R.id.title_bar_most_right)

        val a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
        titleView.text = a.getString(R.styleable.TitleBar_tb_title)
        // Without tb_backText the back view keeps the text the inflated layout gave it.
        if (a.hasValue(R.styleable.TitleBar_tb_backText)) backView.text = a.getString(R.styleable.TitleBar_tb_backText)
        backView.setCompoundDrawablesWithIntrinsicBounds(a.getDrawable(R.styleable.TitleBar_tb_backIcon), null, null, null)
        rightTextView.text = a.getString(R.styleable.TitleBar_tb_rightText)
        mostRightView.text = a.getString(R.styleable.TitleBar_tb_mostRightText)
        mostRightView.setCompoundDrawablesWithIntrinsicBounds(a.getDrawable(R.styleable.TitleBar_tb_mostRightIcon), null, null, null)
        // The styled attributes go back to the pool once read.
        a.recycle()
        // Hiding happens only here: setting a listener later does not show a hidden action again.
        listOf(backView, rightTextView, mostRightView).forEach { it.hideIfBlank() }

        // A set listener returns Unit, not null, so the activity's back runs only while no
        // listener is set.
        backView.setOnClickListener { onBack?.invoke() ?: hostActivity()?.onBackPressed() }
        rightTextView.setOnClickListener { onRightText?.invoke() }
        mostRightView.setOnClickListener { onMostRight?.invoke() }
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setOnBackClickListener(listener: () -> Unit) {
        onBack = listener
    }

    fun setOnRightTextClickListener(listener: () -> Unit) {
        onRightText = listener
    }

    fun setOnMostRightClickListener(listener: () -> Unit) {
        onMostRight = listener
    }

    private fun TextView.hideIfBlank() {
        if (text.isNullOrEmpty() && compoundDrawables.all { it == null }) visibility = View.GONE
    }

    private fun hostActivity(): Activity? {
        var c: Context? = context
        // A view's context may be a wrapper, such as a themed context around the Activity, so the
        // chain is followed until an Activity turns up; with none, back does nothing.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
