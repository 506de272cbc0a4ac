/*
 * First step of account cancellation: the user must tick the agreement line before the next button
 * passes the typed reason on to LogOffActivityTwo. onCreate attaches a toggle listener and the
 * next-button listener, and both read the same CheckedTextView. It then sets that view's label as
 * a styled span chosen by the app language. Views are fetched through findCachedViewById, which
 * memoizes hits in cachedViews.
 */
package com.talradex.quickback.ui.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.talradex.quickback.R;
import com.talradex.quickback.base.BaseActivity;

import app.util.ExtKt;
import app.util.LanguageSettings;
import app.util.SpannableUtil;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class LogOffActivityOne extends BaseActivity {
    // 缓存所有视图
    public Map<Integer, View> cachedViews = new LinkedHashMap<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_logoff_one;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CheckedTextView)findCachedViewById(R.id.ctv_logoff_protocol)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckedTextView checkedTextView = (CheckedTextView) findCachedViewById(R.id.ctv_logoff_protocol);
                // The checked state is flipped here by hand, and the next button reads this same
                // state to decide whether to proceed.
                checkedTextView.setChecked(!checkedTextView.isChecked());
            }
        });



        TextView btnLogoffNext = (TextView)findCachedViewById(R.id.btn_logoff_next);
        btnLogoffNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckedTextView checkedTextView = (CheckedTextView) findCachedViewById(R.id.ctv_logoff_protocol);
                // When unchecked, the logoff_confirm_hint toast is shown and the user stays on
                // this screen.
                if(checkedTextView.isChecked()) {
                    EditText et_logoff_reason = (EditText) findCachedViewById(R.id.et_logoff_reason);
                    // The reason may be empty; it is passed on unchanged under the "reason" extra.
                    String reason = et_logoff_reason.getText().toString();
                    Log.e("test", "reason1:" + reason);
                    Intent intent = new Intent(LogOffActivityOne.this, LogOffActivityTwo.class);
                    intent.putExtra("reason", reason);
                    startActivity(intent);
                } else {
                    String hint = getResources().getString(R.string.logoff_confirm_hint);
                    ExtKt.showToast(hint);
                }
            }
        });

        CheckedTextView checkedTextView = (CheckedTextView)findCachedViewById(R.id.ctv_logoff_protocol);
        SpannableStringBuilder ssb;
        // Compares only the language code, so any Chinese locale, whatever its region, gets the
        // Chinese label and every other language gets the English one.
        if(LanguageSettings.Companion.getLocale().getLanguage().equals(new Locale("zh").getLanguage())) {
            SpannableUtil.SpanBuilder builder = SpannableUtil.of("我已阅读并同意");
            builder.append("以上账号注销协议");
            // Both branches apply the same colour after appending the second segment, and differ
            // only in their text.
            builder.setColor(Color.parseColor("#1368F8"));
            ssb = builder.build();
        } else {
            SpannableUtil.SpanBuilder builder = SpannableUtil.of("I have read and agree to the ");
            builder.append("cancellation agreement");
            builder.setColor(Color.parseColor("#1368F8"));
            ssb = builder.build();
        }
        // The label is set once, after the listeners are attached; toggling changes the check
        // state but never this text.
        checkedTextView.setText(ssb);
    }
//findCachedViewById() 是一个辅助方法，用于从缓存中获取先前加载的视图，如果视图已经被加载过，则直接从缓存中获取，而不需要再次调用 findViewById()。
    public View findCachedViewById(int i) {
        Map<Integer, View> map = this.cachedViews;
        // Keys are boxed ids and only non-null views are stored, so a missing id is searched again
        // on each call.
        View view = map.get(Integer.valueOf(i));
        if (view == null) {
            View findViewById = findViewById(i);
            if (findViewById == null) {
                return null;
            }
            map.put(Integer.valueOf(i), findViewById);
            return findViewById;
        }
        return view;
    }
}
