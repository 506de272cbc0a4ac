/*
 * An EditText that sets its own number-only input type and six-character length filter once
 * construction finishes, so callers only read the typed code through getEditContent.
 */
package com.talradex.quickback.widget

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** The input of a verification code: digits only, at most 6. getEditContent() gives what was typed. */
class VerCodeInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // Assigning a new array replaces every filter set earlier, including one from an XML
        // maxLength; text pasted past six characters is cut off.
        filters = arrayOf(InputFilter.LengthFilter(6))
    }

    /**
     * Never null: a null Editable gives an empty string.
     */
    fun getEditContent(): String = text?.toString()?.trim() ?: ""
}
