/*
 * Callback that writes each Int it receives into the shared IntRef's element.
 */
package com.talradex.quickback.ui.home

import kotlin.jvm.internal.Ref

class NavHostFragmentIntSetter(private val intRef: Ref.IntRef) : (Int) -> Unit {
    override fun invoke(value: Int) {
        intRef.element = value
    }
}
