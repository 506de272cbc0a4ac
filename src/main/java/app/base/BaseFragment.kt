/*
 * Gives subclasses one place to name a layout. onCreateView inflates that layout when it is
 * nonzero, and otherwise falls back to Fragment's own view creation.
 */
package app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** A fragment whose layout comes from its layout hook (0 = it makes its own view). */
open class BaseFragment : Fragment() {
    open val layoutId: Int = 0

    open fun getLayoutResId(): Int = layoutId

    /**
     * The view is inflated with attachToRoot set to false, because the fragment manager adds the
     * returned view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        getLayoutResId().takeIf { it != 0 }?.let { inflater.inflate(it, container, false) }
            ?: super.onCreateView(inflater, container, savedInstanceState)
}
