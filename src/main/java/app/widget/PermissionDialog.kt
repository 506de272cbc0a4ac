/*
 * A PermissionX rationale dialog with the app's own layout. PermissionX reads the buttons and the
 * permission list through the overridden getters.
 */
package app.widget

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.permissionx.guolindev.dialog.RationaleDialogFragment
import com.talradex.quickback.R

/**
 * PermissionX's explanation dialog: why the permissions are needed, with OK (ask again, or open
 * the settings) and Cancel. It asks for the storage permissions unless given others.
 */
class PermissionDialog(
    private val permissions: List<String> = listOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
) : RationaleDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so the no-title style and AppDialogStyle
        // apply to it.
        setStyle(STYLE_NO_TITLE, R.style.AppDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_permission, container, false)

    /**
     * requireView throws if the view does not exist yet, so the buttons can be read only after
     * onCreateView has run.
     */
    override fun getPositiveButton(): View = requireView().findViewById(R.id.permission_ok)

    override fun getNegativeButton(): View = requireView().findViewById(R.id.permission_cancel)

    /**
     * Defaults to the two storage permissions when no list is given at construction.
     */
    override fun getPermissionsToRequest(): List<String> = permissions
}
