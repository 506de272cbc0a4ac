package com.talradex.quickback.ui.home

/**
 * Adapts startSpeedDirect to a no-argument callback. It keeps back reachable while the callback is
 * held.
 */
class NavHostFragmentBackRefreshAction(private val back: NavHostFragmentBack) : () -> Unit {
    override fun invoke() {
        back.startSpeedDirect()
    }
}
