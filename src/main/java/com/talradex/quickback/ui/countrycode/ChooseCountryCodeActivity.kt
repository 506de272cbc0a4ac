package com.talradex.quickback.ui.countrycode

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import app.ui.country.CountryAdapter
import app.util.LanguageSettings
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.CountryCity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The country-code picker: countries under letter rows; a pick is stored as
 * data_store_select_country_code and handed back as the Int extra "country_code" (RESULT_OK).
 */
class ChooseCountryCodeActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_choose_country_code

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rows = countryRows()
        findViewById<RecyclerView>(R.id.rv_country).apply {
            layoutManager = LinearLayoutManager(this@ChooseCountryCodeActivity)
            adapter = CountryAdapter(rows).apply {
                setItemClickListener { position -> onPicked(rows[position]) }
            }
        }
    }

    /** Letter rows (type 0) head their group: the pinyin initial in Chinese, the English initial otherwise. */
    private fun countryRows(): List<CountryCity> {
        val zh = LanguageSettings.getLocale().language == Locale("zh").language
        val countries = resources.getStringArray(R.array.country_codes).map { it.split('|') }.map {
            CountryCity(type = 1, pinyin = if (zh) it[3] else it[1].take(1).uppercase(), sc = it[0], en = it[1], code = it[2])
        }
        val sorted = if (zh) countries.sortedBy { it.pinyin } else countries.sortedWith(compareBy({ it.pinyin }, { it.en }))
        val rows = mutableListOf<CountryCity>()
        sorted.groupBy { it.pinyin }.forEach { (letter, group) ->
            rows.add(CountryCity(type = 0, pinyin = letter))
            group.forEachIndexed { i, city ->
                city.visibility = if (i == group.lastIndex) View.GONE else View.VISIBLE
                rows.add(city)
            }
        }
        return rows
    }

    private fun onPicked(city: CountryCity) {
        val code = city.code?.toIntOrNull() ?: return
        lifecycleScope.launch {
            AppConfig.dataStore(MyApplication.appContext).edit { it[intPreferencesKey("data_store_select_country_code")] = code }
            setResult(RESULT_OK, Intent().putExtra("country_code", code))
            finish()
        }
    }

    companion object {
        /**
         * A phone form's country-code field: shows the stored code (+86 when none) and opens this
         * picker on a tap; the pick comes back to [fragment]'s onActivityResult as "country_code".
         */
        fun bind(fragment: Fragment, countryCode: TextView, requestCode: Int) {
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                val stored = AppConfig.dataStore(fragment.requireContext().applicationContext).data.first()[intPreferencesKey("data_store_select_country_code")] ?: 0
                countryCode.text = "+${if (stored == 0) 86 else stored}"
            }
            countryCode.setOnClickListener {
                fragment.startActivityForResult(Intent(fragment.requireContext(), ChooseCountryCodeActivity::class.java), requestCode)
            }
        }
    }
}
