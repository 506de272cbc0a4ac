/*
 * Zero-argument callback that only calls startSpeedUp on the fragment it holds.
 */
package com.talradex.quickback.ui.home

internal class OnPreJudgeRefreshAction(
    private val fragment: NavHostFragment
) : () -> Unit {
    override fun invoke() {
        fragment.startSpeedUp()
    }
}
