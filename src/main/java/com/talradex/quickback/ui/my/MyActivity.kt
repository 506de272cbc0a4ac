/*
 * Shows the signed-in user's name and wires each row of the "my" page: most rows open another
 * screen through entry, two fetch a list and show it in a dialog, one uploads the logs and one
 * logs out. onCreate checks the login first and wires nothing without one. onResume refreshes the
 * name each time the page comes back, and showList does the dialog work on the main thread.
 */
package com.talradex.quickback.ui.my

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiService
import app.base.launch
import app.device.adapter.DeviceUnbindAdapter
import app.share.InviteUserAdapter
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.my.orders.MyOredersActivity
import com.talradex.quickback.ui.my.orders.OrderRecordActivity
import com.talradex.quickback.ui.user.ResetPsdActivity
import com.talradex.quickback.util.LogCatNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The "my" page (drawer entry "my", ad code W01): the signed-in user and the entries of the "my"
 * screens that nothing else opens: my service, my orders, edit info, change password, contact us
 * and recharge records, the log upload, my devices, invitation records and log out. Without a login
 * it hands over to the login screen.
 */
class MyActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_my

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() inside onCreate ends the screen without reaching onResume, so the name lookup
        // there never runs for a logged-out user.
        if (User.getLoginToken().isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        entry(R.id.tv_my_service, MyServiceActivity::class.java)
        entry(R.id.tv_my_orders, MyOredersActivity::class.java)
        entry(R.id.tv_my_edit_info, EditInfoActivity::class.java)
        entry(R.id.tv_my_change_password, ResetPsdActivity::class.java)
        entry(R.id.tv_my_contact_us, ContactUsActivity::class.java)
        entry(R.id.tv_my_recharge_records, OrderRecordActivity::class.java)
        // The app's log files go to the server (LogCatNew toasts the my page's my_upload_hint).
        findViewById<TextView>(R.id.tv_my_upload_logs).setOnClickListener { LogCatNew.uploadLogFile(this) }
        // The bound devices and the invited users, each listed by its adapter in a dialog.
        findViewById<TextView>(R.id.tv_my_devices).setOnClickListener {
            launch {
                // A null data becomes an empty list, which makes showList show the "none" message.
                val devices = ApiService.getInstance().getDevices().data.orEmpty()
                showList(R.string.my_devices, DeviceUnbindAdapter(devices), R.string.my_devices_none)
            }
        }
        findViewById<TextView>(R.id.tv_my_invitation_records).setOnClickListener {
            launch {
                // Both a null data and null items end up as an empty list here.
                val items = ApiService.getInstance().getInvitedRecord().data?.items.orEmpty()
                showList(R.string.my_invitation_records, InviteUserAdapter(items), R.string.my_invitation_none)
            }
        }
        // The home shows the logged-out state through its UserEventLogout subscriber.
        findViewById<TextView>(R.id.tv_my_logout).setOnClickListener {
            LoginActivity.requestLogout()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The stored user may change while a "my" screen is open (edit info, upgrade).
        val user = User.getUser()
        // The name is the mobile number if set and not empty, else the username if not empty, else
        // the not-logged-in text; a user with mobile "" and username "abc" shows abc.
        findViewById<TextView>(R.id.tv_my_name).text = user.mobile?.takeIf { it.isNotEmpty() }
            ?: user.username.takeIf { it.isNotEmpty() } ?: getString(R.string.my_not_logged_in)
    }

    /**
     * Called from a coroutine after a request, it moves to the main thread and does nothing if the
     * screen is already closing, so no dialog opens over a closing screen. A list with no items
     * shows the empty text as a message; otherwise a RecyclerView with the adapter becomes the
     * dialog's view, and the OK button only dismisses it.
     */
    private suspend fun showList(title: Int, adapter: RecyclerView.Adapter<*>, empty: Int) = withContext(Dispatchers.Main) {
        if (isFinishing) return@withContext
        val dialog = AlertDialog.Builder(this@MyActivity).setTitle(title).setPositiveButton(android.R.string.ok, null)
        if (adapter.itemCount == 0) dialog.setMessage(empty)
        else dialog.setView(RecyclerView(this@MyActivity).also {
            it.layoutManager = LinearLayoutManager(this@MyActivity)
            it.adapter = adapter
        })
        dialog.show()
    }

    /**
     * Binds a row so that a tap opens the given screen through openActivity.
     */
    private fun entry(id: Int, cls: Class<*>) {
        findViewById<TextView>(id).setOnClickListener { openActivity(cls) }
    }
}
