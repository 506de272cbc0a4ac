/*
 * Shows a vertical list of languages; tapping one saves it through LanguageSettings, starts
 * MainActivity in a fresh task and finishes every activity that ActivityStack tracks, so no screen
 * opened before the change stays open.
 */
package com.talradex.quickback.ui.language

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.language.LanguageAdapter
import app.util.ActivityStack
import app.util.LanguageSettings
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.ui.main.MainActivity

class LanguageActivity :BaseActivity() {

    private var adapter : LanguageAdapter? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_language)

        findViewById<RecyclerView>(R.id.rv_language)?.apply {
            layoutManager = LinearLayoutManager(this@LanguageActivity,RecyclerView.VERTICAL,false)
            setHasFixedSize(true)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // The adapter is also stored in the field so the listener can be set below; if the
            // view is not found, the field stays null and no listener is attached.
            adapter = LanguageAdapter().also { this@LanguageActivity.adapter = it }
        }

        adapter?.setListener {
            LanguageSettings.setLanguage(this@LanguageActivity,it)
            startActivity(Intent(this@LanguageActivity,MainActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK discards the current task before MainActivity starts.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })

            ActivityStack.stack.finishAll()
        }

    }

}
