/*
 * Callback that uploads local apps through the fragment, then launches a coroutine that stores the
 * authorized flag.
 */
package com.talradex.quickback.ui.home

import app.base.launch

internal class LocalAppAuthorizeAction(
    private val fragment: NavHostFragment
) : () -> Unit {
    override fun invoke() {
        fragment.uploadLocalApps()
        launch {
            authorizeSaveCoroutine()
        }
    }
}
