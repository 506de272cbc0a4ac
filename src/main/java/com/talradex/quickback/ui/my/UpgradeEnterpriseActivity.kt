/*
 * Collects a company's full name, email, industry and staff size, then submits them as an upgrade
 * request. onCreate draws the required-field labels and wires up the two pickers and the commit
 * button. The industry picker writes its choice into industryId and the size dialog writes into
 * sizeId; each keeps its empty or "-1" sentinel until a pick is made. onCommitClick checks the
 * four values in order and sends them through upgradeUser. On a zero code it posts a user-info
 * event and opens the success screen.
 */
package com.talradex.quickback.ui.my

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import app.api.ApiService
import app.base.launchRequest
import app.core.common.dialog.SizeSelectionDialog
import app.event.EventBus as EventDispatcher
import app.event.UserInfoEvent
import app.industry.IndustryDialog as IndustrySelectionFragment
import app.util.logError
import app.util.setActionModeCallback
import app.util.showToast
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.DropDownItem
import com.talradex.quickback.widget.MediumBoldTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpgradeEnterpriseActivity : BaseActivity() {

    /**
     * Assigned only in onSizeClick, so calling initSizeData before any size click throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialog: SizeSelectionDialog
    /**
     * Holds the sizes from the latest fetch; the selection listener indexes into it, so its order
     * must match the list handed to the dialog.
     */
    private val sizeItems = mutableListOf<DropDownItem>()

    /**
     * Empty means no industry has been chosen yet; onCommitClick refuses to submit in that state.
     */
    private var industryId = ""
    /**
     * "-1" means no size chosen; after a pick it holds the item id as text, e.g. id 3 becomes "3".
     */
    private var sizeId = "-1"

    override fun getLayoutId(): Int = R.layout.activity_upgrade_enterprise

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Field labels, each preceded by a red asterisk marking it as required
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            findViewById<MediumBoldTextView>(R.id.tv_name).text = Html.fromHtml(
                "<html>\n" +
                        "<body>\n" +
                        "<font size=\"24\" color=\"red\">*</font>\n" +
                        "<font size=\"24\" color=\"#666666\">公司全称</font>\n" +
                        "</body>\n" +
                        "</html>")
            findViewById<MediumBoldTextView>(R.id.tv_enterprise_name).text = Html.fromHtml(
                "<html>\n" +
                        "<body>\n" +
                        "<font size=\"24\" color=\"red\">*</font>\n" +
                        "<font size=\"24\" color=\"#666666\">公司邮箱</font>\n" +
                        "</body>\n" +
                        "</html>")
            findViewById<MediumBoldTextView>(R.id.tv_industry_name).text = Html.fromHtml(
                "<html>\n" +
                        "<body>\n" +
                        "<font size=\"24\" color=\"red\">*</font>\n" +
                        "<font size=\"24\" color=\"#666666\">所属行业</font>\n" +
                        "</body>\n" +
                        "</html>")
            findViewById<MediumBoldTextView>(R.id.tv_size_name).text = Html.fromHtml(
                "<html>\n" +
                        "<body>\n" +
                        "<font size=\"24\" color=\"red\">*</font>\n" +
                        "<font size=\"24\" color=\"#666666\">员工规模</font>\n" +
                        "</body>\n" +
                        "</html>")
        } else {
            findViewById<MediumBoldTextView>(R.id.tv_name).text = Html.fromHtml(
                "<html>\n" +
                        "<body>\n" +
                        "<font size=\"24\" color=\"red\">*</font>\n" +
                        "<font size=\"24\" color=\"#666666\">公司全称</font>\n" +
                        "</body>\n" +
                        "</html>", Html.FROM_HTML_MODE_COMPACT)
            findViewById<MediumBoldTextView>(R.id.tv_enterprise_name).text = Html.fromHtml(
                "<html>\n" +
                        "<body>\n" +
                        "<font size=\"24\" color=\"red\">*</font>\n" +
                        "<font size=\"24\" color=\"#666666\">公司邮箱</font>\n" +
                        "</body>\n" +
                        "</html>", Html.FROM_HTML_MODE_COMPACT)
            findViewById<MediumBoldTextView>(R.id.tv_industry_name).text = Html.fromHtml(
                "<html>\n" +
                        "<body>\n" +
                        "<font size=\"24\" color=\"red\">*</font>\n" +
                        "<font size=\"24\" color=\"#666666\">所属行业</font>\n" +
                        "</body>\n" +
                        "</html>", Html.FROM_HTML_MODE_COMPACT)
            findViewById<MediumBoldTextView>(R.id.tv_size_name).text = Html.fromHtml(
                "<html>\n" +
                        "<body>\n" +
                        "<font size=\"24\" color=\"red\">*</font>\n" +
                        "<font size=\"24\" color=\"#666666\">员工规模</font>\n" +
                        "</body>\n" +
                        "</html>", Html.FROM_HTML_MODE_COMPACT)
        }
        // The industry and size texts act as buttons that open their pickers; the two edit texts
        // are plain inputs read at commit time.
        findViewById<TextView>(R.id.tv_industry_text).setOnClickListener { onIndustryClick(it) }
        findViewById<TextView>(R.id.tv_size_text).setOnClickListener { onSizeClick(it) }
        findViewById<AppCompatEditText>(R.id.tv_name_text).setActionModeCallback()
        findViewById<AppCompatEditText>(R.id.tv_enterprise_text).setActionModeCallback()
        findViewById<TextView>(R.id.btn_commit_on_trial).setOnClickListener { onCommitClick(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The selection is kept on the class, not an instance, so it outlives this screen. It is
        // reset here when the activity goes away.
        IndustrySelectionFragment.selection = Pair(0, -1)
    }

    /**
     * An activity only gets touches no view consumed, so this hides the keyboard when blank space
     * is pressed on ACTION_DOWN. HIDE_NOT_ALWAYS leaves a keyboard that was forced open. The event
     * still goes to super.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (event != null) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                currentFocus?.let {
                    if (it.windowToken != null) {
                        manager.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    fun initSizeData() {
        // Clears sizeItems before refilling so reopening the dialog does not duplicate entries; if
        // data is null the dialog is updated with an empty list.
        launchRequest({
            val model = ApiService.getInstance().getEnterpriseSizes()
            sizeItems.clear()
            model.data?.forEach {
                sizeItems.add(it)
            }
            // The dialog is updated on the main dispatcher and receives sizeId along with the
            // list, so the current choice travels with it.
            withContext(Dispatchers.Main) { dialog.updateSizes(sizeItems, sizeId) }
        }, {
            logError(it.message.toString())
        })
    }

    private fun onIndustryClick(view: View) {
        // Industries are fetched again on every click and a new picker is built each time; if data
        // is null nothing is shown.
        launchRequest({
            ApiService.getInstance().getIndustries().data?.let {
                val fragment = IndustrySelectionFragment.newInstance(it)
                // On dismiss the picked id is stored for the commit check and the text switches to
                // #333333 showing the chosen name.
                fragment.setDismissListener { id, text ->
                    industryId = id
                    findViewById<TextView>(R.id.tv_industry_text).setTextColor(Color.parseColor("#333333"))
                    findViewById<TextView>(R.id.tv_industry_text).text = text
                }
                fragment.show(supportFragmentManager, "IndustrySelectionFragment")
            }
        }, {
            logError(it.message.toString())
        })
    }

    private fun onSizeClick(view: View) {
        // A fresh dialog replaces the field on each click; the fetch is started after show, so the
        // list arrives into a dialog already on screen.
        dialog = SizeSelectionDialog(this)
        dialog.show(this.supportFragmentManager)
        initSizeData()
        this.dialog.setOnSizeSelectedListener {
            // The listener's argument is a position in sizeItems, so the item's id and name come
            // from the list filled by initSizeData.
            val item = this.sizeItems[it]
            sizeId = item.id.toString()
            findViewById<TextView>(R.id.tv_size_text).setTextColor(Color.parseColor("#333333"))
            findViewById<TextView>(R.id.tv_size_text).text = item.name
            this.dialog.dismiss()
        }
    }

    private fun onCommitClick(view: View) {
        val name = findViewById<AppCompatEditText>(R.id.tv_name_text).text.toString()
        val enterprise = findViewById<AppCompatEditText>(R.id.tv_enterprise_text).text.toString()

        // Checks run in order: name, email, industry, size. The first missing value shows its
        // toast and stops, so only one message appears per tap.
        if (name.isEmpty()) {
            showToast("请输入完整的公司名称")
            return
        }

        if (enterprise.isEmpty()) {
            showToast("请输入完整的公司邮箱")
            return
        }

        if (industryId.isEmpty()) {
            showToast("请选择行业类型")
            return
        }

        if (sizeId == "-1") {
            showToast("请选择员工规模")
            return
        }

        launchRequest({
            // All four values go as strings; sizeId is the id text stored by the size listener,
            // never "-1" here because of the check above.
            val fields = mapOf(
                "company" to name,
                "company_email" to enterprise,
                "industry_id" to industryId,
                "enterprise_size_id" to sizeId
            )

            val model = ApiService.getInstance().upgradeUser(fields)
            // Only code 0 counts as success; any other code ends silently, with no toast and the
            // form left as it is.
            if (model.code == 0) {
                EventDispatcher.post(UserInfoEvent("updateuserinfoevent"))
                // Navigation is dispatched onto the main dispatcher after the event is posted, so
                // listeners hear about the change before the success screen opens.
                GlobalScope.launch(Dispatchers.Main) {
                    openActivity(CommitSuccessActivity::class.java)
                }
            }
        }, {
            logError(it.message.toString())
        })
    }

}
