/*
 * Lets the member edit their profile: sex, birthday and area. onCreate sets click handlers on the
 * rows, then initData loads the current details into the fields and the on-screen text. Each
 * picker (a drop-down for sex, a bottom date dialog and a province/city dialog) writes its choice
 * into a field and a text view. Submit sends only the fields that are set and closes the screen
 * when the response code is 0. "-1" and the empty string mean "not set", and a city is only
 * matched to its province if the area list was loaded first by opening the area picker.
 */
package com.talradex.quickback.ui.my

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.DropDownItem
import com.talradex.quickback.model.IndustryBean

import app.api.ApiService
import app.base.request
import app.ui.BottomDialog
import app.common.core.dialog.DropDownDialog
import app.industry.IndustryDialog as IndustryPickerDialog
import app.util.ClickGuard
import app.util.dpToPx
import app.util.logError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.chenglei.widget.datepicker.DatePicker

class EditInfoActivity : BaseActivity() {
    /**
     * Sex id as a string: "1" man, "2" woman, "-1" unset. Submit parses it with toInt, so it must
     * stay numeric.
     */
    private var sexId = "-1"
    private var birthday = ""
    private var provinceId = "-1"
    private var cityId = "-1"
    /**
     * Provinces, each with child cities. It is filled only when the area picker loads; submit
     * searches it to find a city's province.
     */
    private val areas = ArrayList<IndustryBean>()

    override fun getLayoutId(): Int {
        return R.layout.activity_editinfo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sexMale = DropDownItem().also {
            it.id = 1
            it.select = false
            it.name = resources.getString(R.string.man)
        }
        val sexFemale = DropDownItem().also {
            it.id = 2
            it.select = false
            it.name = resources.getString(R.string.woman)
        }
        // Ids 1 and 2 match the sexId values that initData compares, so a loaded sex shows the
        // same label.
        val listSex = kotlin.arrayOf(sexMale, sexFemale).asList()

        findViewById<ConstraintLayout>(R.id.cl_sex).setOnClickListener {
            onSexClick(listSex, it)
        }

        findViewById<ConstraintLayout>(R.id.cl_birthday).setOnClickListener {
            onBirthdayClick(it)
        }

        findViewById<ConstraintLayout>(R.id.cl_area).setOnClickListener {
            onAreaClick(it)
        }

        findViewById<TextView>(R.id.tv_commit).setOnClickListener {
            onSubmitClick(it)
        }
        initData()
    }

    private fun initData(){
        request({
            val res = ApiService.getInstance().getMemberDetails()
            // A missing sex or area id falls back to "-1", so submit leaves that key out.
            sexId = res.data?.sex?.toString() ?: "-1"
            birthday = res.data?.birthday.orEmpty()
            cityId = res.data?.city_id?.toString() ?: "-1"
            provinceId = res.data?.province_id?.toString() ?: "-1"

            // The view updates are posted to the main dispatcher because they touch views.
            GlobalScope.launch(Dispatchers.Main) {
                if (sexId == "1") {
                    findViewById<TextView>(R.id.tv_sex).text = getString(R.string.man)
                } else if (sexId == "2") {
                    findViewById<TextView>(R.id.tv_sex).text = getString(R.string.woman)
                }
                findViewById<TextView>(R.id.tv_birthday).text = res.data?.birthday
                if (res.data?.province != null){
                    findViewById<TextView>(R.id.tv_area).text = "${res.data?.province}-${res.data?.city}"
                }
                findViewById<TextView>(R.id.tv_nick).text = res.data?.nickname
            }
        }, {
            logError(it.message.toString())
        })
    }

    private fun onAreaClick(it: View?) {
        if (!ClickGuard.isAllowed()){
            return
        }
        request({
            val res = ApiService.getInstance().getProvinces()
            // Cleared before refilling, so opening the picker again does not append duplicate
            // provinces.
            areas.clear()
            res.data?.let {
                areas.addAll(it)
                val fragment = IndustryPickerDialog.newInstance(it)
                fragment.setDismissListener { id, name ->
                    cityId = id
                    findViewById<TextView>(R.id.tv_area).text = name
                }
                fragment.show(supportFragmentManager, "AreaSelectionFragment")
            }
        }, {
            logError(it.message.toString())
        })
    }

    private fun onSubmitClick(it: View?) {
        if (!ClickGuard.isAllowed()){
            return
        }
        request({
            val map = mutableMapOf<String, Any>()
            // Only positive ids are sent. For example, "-1" from an empty profile leaves "sex" out
            // of the map.
            if (sexId.toInt() > 0) {
                map["sex"] = sexId
            }
            if (birthday.isNotEmpty()) {
                map["birthday"] = birthday
            }
            if (cityId.toInt() > 0) {
                map["city_id"] = cityId

                // Example: if cityId is "12" and province 3 has a child with id 12, provinceId
                // becomes "3". If no child matches, or areas was never loaded, the provinceId from
                // initData is sent unchanged.
                for (item in areas) {
                    for (child in item.children) {
                        if (cityId.toInt() == child.id) {
                            provinceId = item.id.toString()
                            break
                        }
                    }
                }
                map["province_id"] = provinceId
            }

            val res = ApiService.getInstance().updateMemberInfo(map)
            // Any other code keeps the screen open and shows nothing.
            if (res.code == 0) {
                finish()
            }
        }, {
            logError(it.message.toString())
        })
    }

    /**
     * A new dialog is created on each sex click. The listener reads this field to dismiss it.
     */
    private lateinit var dialog: DropDownDialog

    private fun onSexClick(listSex: List<DropDownItem>, it: View?) {
        if (!ClickGuard.isAllowed()){
            return
        }
        dialog = DropDownDialog(this)
        dialog.show(supportFragmentManager)

        class SexPickedListener : (Int) -> Unit {
            // The index is a position in listSex, so 0 picks the man item with id 1.
            override fun invoke(index: Int) {
                val item = listSex[index]
                sexId = item.id.toString()
                findViewById<TextView>(R.id.tv_sex).text = item.name
                dialog.dismiss()
            }
        }

        dialog.setOnItemSelected(SexPickedListener())
        dialog.setTitle(getString(R.string.select_sex)) // 选择性别
        // The current sexId is passed along with the items.
        dialog.setItems(listSex, sexId)
    }

    private fun onBirthdayClick(it: View?) {
        if (!ClickGuard.isAllowed()){
            return
        }
        // Serves only as the parent for inflating the date-picker layout.
        val layout = ConstraintLayout(this)

        val view =
            LayoutInflater.from(this).inflate(R.layout.view_date_picker3, layout)

        //获取控件
        val datePicker = view.findViewById<DatePicker>(R.id.date_picker)
        //自定义属性
        datePicker.setTextSize(dpToPx(20))
        datePicker.setRowNumber(5)
        datePicker.setBackground(Color.parseColor("#ffffff"))
        datePicker.setTextColor(Color.parseColor("#333333"))
        val bottomDialog = BottomDialog()
        bottomDialog.setContentView(view)
        bottomDialog.setStyle(R.style.ActionDialog)
        bottomDialog.setOutCancel(true)
        bottomDialog.setGravity(Gravity.BOTTOM)

        class CloseListener : (View) -> Unit {
            override fun invoke(it: View) {
                bottomDialog.dismiss()
            }
        }
        bottomDialog.setClickListener(R.id.tv_cancel, CloseListener())
        bottomDialog.show(supportFragmentManager)

        class BirthdayPickedListener : (View) -> Unit {
            override fun invoke(it: View) {
                bottomDialog.dismiss()
                // No zero padding is added, so 7 March 1990 becomes "1990-3-7", using the month
                // exactly as DatePicker reports it.
                birthday = "${datePicker.year}-${datePicker.month}-${datePicker.dayOfMonth}"
                findViewById<TextView>(R.id.tv_birthday).text = birthday
                Log.i("DatePicker", "birthday:$birthday")
            }
        }
        // The confirm handler is attached after show, and it also dismisses the dialog before
        // saving the date.
        bottomDialog.setClickListener(R.id.tv_sure, BirthdayPickedListener())
    }
}
