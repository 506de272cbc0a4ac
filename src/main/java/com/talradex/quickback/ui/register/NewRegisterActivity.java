/*
 * Registration screen with two tabs, each a register fragment using RegisterViewModel, plus a
 * protocol line with two clickable agreement links. onCreate sets the layout, records a
 * register-number event and page view, then builds the tabs and the protocol text. Both setup
 * methods fetch views through findCachedView, so they need the layout set first. The fragment
 * pairs are created lazily on first use by the pager adapter. The back icon closes the screen, and
 * the text link opens login before closing it.
 */
package com.talradex.quickback.ui.register;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talradex.quickback.R;
import com.talradex.quickback.base.BaseVmActivity;
import com.talradex.quickback.ui.login.LoginActivity;

import app.base.BaseVmFragment;
import app.config.AppConfig;
import app.lib.core.ui.industry.PrimaryRegisterFragment;
import app.industry.RegisterViewModel;
import app.lib.core.ui.industry.SecondaryRegisterFragment;
import app.util.AdManager;
import app.util.ExtKt;
import app.util.LanguageSettings;
import app.util.SpannableUtil;
import app.common.lib.widget.TabIndicatorHelper;
import app.common.lib.widget.ProtocolClickableSpan;

import kotlin.collections.MapsKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class NewRegisterActivity extends BaseVmActivity<RegisterViewModel> {

    /**
     * Built once on first getValue; each pair holds a tab title from string resources and its
     * fragment, in tab order: PrimaryRegisterFragment, then SecondaryRegisterFragment.
     */
    public final Lazy fragments = LazyKt.lazy(new Function0<Pair<? extends String, ? extends BaseVmFragment<RegisterViewModel>>[]>() {
        @Override
        public final Pair<? extends String, ? extends BaseVmFragment<RegisterViewModel>>[] invoke() {
            return new Pair[]{new Pair<String, BaseVmFragment<RegisterViewModel>>(NewRegisterActivity.this.getResources().getString(R.string.G33),
                    new PrimaryRegisterFragment()),
                    new Pair<>(NewRegisterActivity.this.getResources().getString(R.string.G23),
                            new SecondaryRegisterFragment())};
        }
    });

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public Class<RegisterViewModel> getViewModelClass() {
        return RegisterViewModel.class;
    }

    public final Pair<String, BaseVmFragment<RegisterViewModel>>[] getFragments() {
        // The Lazy is untyped, so its value is cast back to the pair array; each call returns the
        // same array and fragment instances.
        return (Pair<String, BaseVmFragment<RegisterViewModel>>[]) fragments.getValue();
    }

    public final void setupProtocolText() {
        TextView tv_protocol = (TextView) findCachedView(R.id.tv_protocol);
        // Clickable spans only react to taps when the view uses LinkMovementMethod.
        tv_protocol.setMovementMethod(LinkMovementMethod.getInstance());
        // Same id as above, so this returns the cached view just configured.
        TextView tv_protocol1 = (TextView) findCachedView(R.id.tv_protocol);
        SpannableStringBuilder builder;
        // Only the language codes are compared, so any locale with language zh, whatever its
        // region, gets the Chinese text; every other language gets the English text.
        if (Intrinsics.areEqual(LanguageSettings.INSTANCE.getLocale().getLanguage(), new Locale("zh").getLanguage())) {
            SpannableUtil.SpanBuilder spanBuilder = SpannableUtil.of("已阅读并同意");
            // Each bracketed title is followed by a blue color and a ProtocolClickableSpan for its
            // page: type=2 for privacy, type=1 for the user agreement.
            spanBuilder.append("《隐私政策》");
            spanBuilder.setColor(Color.parseColor("#0068FF"));
            spanBuilder.addSpan(new ProtocolClickableSpan(this, "service.example/views/protocol/agreement?type=2"));
            spanBuilder.append("和");
            spanBuilder.append("《用户协议》");
            spanBuilder.setColor(Color.parseColor("#0068FF"));
            spanBuilder.addSpan(new ProtocolClickableSpan(this, "service.example/views/protocol/agreement?type=1"));
            builder = spanBuilder.build();
        } else {
            // Same structure and the same two target pages as the Chinese branch.
            SpannableUtil.SpanBuilder spanBuilder = SpannableUtil.of("Please read and agree to our");
            spanBuilder.append("《Privacy Agreement》");
            spanBuilder.setColor(Color.parseColor("#0068FF"));
            spanBuilder.addSpan(new ProtocolClickableSpan(this, "service.example/views/protocol/agreement?type=2"));
            spanBuilder.append("and");
            spanBuilder.append("《User Agreement》");
            spanBuilder.setColor(Color.parseColor("#0068FF"));
            spanBuilder.addSpan(new ProtocolClickableSpan(this, "service.example/views/protocol/agreement?type=1"));
            builder = spanBuilder.build();
        }
        tv_protocol1.setText(builder);

        AppCompatImageView back = (AppCompatImageView) findCachedView(R.id.iv_back);
        // Both back views are null-checked, so a layout without either one still works.
        if (back != null) {
            back.setOnClickListener(v -> onBackClicked(v));
        }

        AppCompatTextView back1 = (AppCompatTextView) findCachedView(R.id.tv_back);
        if (back1 != null) {
            back1.setOnClickListener(v -> onLoginLinkClicked(v));
        }
    }

    private void onLoginLinkClicked(View view) {
        // finish after opening login, so this screen is not left beneath it.
        openActivity(LoginActivity.class);
        finish();
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * @description 注册的选项卡
     */
    public final void setupTabLayout() {
        AdManager.INSTANCE.init(this, null);

        AdManager.INSTANCE.setStatusBarTransparent(this, true);
        AppCompatImageView arrowBack = (AppCompatImageView) findCachedView(R.id.iv_back);
        if (arrowBack != null) {
            arrowBack.setColorFilter(Color.BLACK);
        }
        TabLayout tab = (TabLayout) findCachedView(R.id.tab);
        // The adapter is set only further down; TabLayout listens for adapter changes on the
        // pager, so tabs appear once it is set, titled by getPageTitle.
        tab.setupWithViewPager((ViewPager) findCachedView(R.id.vp));

        // The indicator gets the primary color, 24dp width and 3dp height before commit is called.
        TabIndicatorHelper indicatorHelper = new TabIndicatorHelper();
        TabLayout tabLayout = (TabLayout) findCachedView(R.id.tab);
        indicatorHelper.attach(tabLayout);
        indicatorHelper.setIndicatorColor(ContextCompat.getColor(this, R.color.colorPrimary));
        indicatorHelper.setIndicatorWidth(ExtKt.dpToPx(24));
        indicatorHelper.setIndicatorHeight(ExtKt.dpToPx(3));
        indicatorHelper.commit();

        ViewPager vp = (ViewPager) findCachedView(R.id.vp);
        // FragmentPagerAdapter calls getItem only for pages not already in the fragment manager;
        // getCount is 2 here, from the lazy array.
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return getFragments().length;
            }

            @Override
            public Fragment getItem(int position) {
                return getFragments()[position].getSecond();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getFragments()[position].getFirst();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_register);
        // The event carries the app name as its channel id and is sent before any view setup.
        ExtKt.trackEvent(this, "register-number", Collections.singletonMap("channel-id", AppConfig.getAppName()));
        ExtKt.trackGaPageView(this, MapsKt.mapOf(TuplesKt.to("documentTitle", "register-number")));
        // Tabs are built before the protocol text, and both rely on setContentView having run.
        setupTabLayout();

        setupProtocolText();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TextView tv_protocol = (TextView) findCachedView(R.id.tv_protocol);
        // Clears the text so the spannable, whose click spans were built with this activity, is
        // dropped after super.onDestroy.
        tv_protocol.setText(null);
    }

    public View findCachedView(int id) {
        // A null lookup is not cached, so a later call searches again.
        return viewCache.computeIfAbsent(id, vId -> findViewById(vId));
    }
}
