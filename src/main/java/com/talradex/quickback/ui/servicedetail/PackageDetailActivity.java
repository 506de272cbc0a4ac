/*
 * Shows one service package passed in the "packList" extra and routes the user onward from its
 * action bar. onCreate inflates the layout and hands the extra to bindPackage, or null when the
 * extra is absent or not a PackageX. bindPackage fills the folder icon, title, intro, app list and
 * price, then styles the action bar from the bought state, the coin balance and the login state.
 * Every view lookup goes through findCachedViewById, which memoizes hits in cachedViews. Both
 * click handlers capture the same packageX: the folder opens ServiceDetailActivity, and the action
 * bar opens login, AddAppServiceActivity or BuyServiceActivity.
 */
package com.talradex.quickback.ui.servicedetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.base.BaseVmActivity;
import com.talradex.quickback.model.PackageX;
import com.talradex.quickback.model.User;
import com.talradex.quickback.model.UserInfoResource;
import com.talradex.quickback.ui.addapp.AddAppServiceActivity;
import com.talradex.quickback.ui.buyservice.BuyServiceActivity;
import com.talradex.quickback.ui.login.LoginActivity;
import com.talradex.quickback.widget.MediumBoldTextView;
import com.talradex.quickback.widget.TitleBar;

import app.apps.AppsBase;
import app.apps.PackageAppsAdapter;
import app.style.TextStyleUtils;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

//packageActivity详情页,通过bundle接受数据
public final class PackageDetailActivity extends BaseVmActivity<AppsBase> {
    // 缓存所有视图
    public Map<Integer, View> cachedViews = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindPackage runs, because every lookup there goes through
        // findViewById and would find nothing without it.
        setContentView(R.layout.activity_package_detail);
        //获取从上一个界面中传过来的数据.
        Intent intent = getIntent();
        Serializable serializableExtra = intent.getSerializableExtra("packList");
        // Stays null when the extra is missing or of another type, and bindPackage then treats the
        // package as locked and unbought, with no title, intro or price.
        PackageX packageX = null;
        //判断 packageX 类型是否为packagex的实例
        if (serializableExtra instanceof PackageX) {
            //强制类型转换
            packageX = (PackageX) serializableExtra;
        }
        bindPackage(packageX);
    }
    //套餐详情页的数据绑定
    public final void bindPackage(final PackageX packageX) {
        //判断软件锁. 0:非锁定
        boolean unLock = packageX != null ? packageX.is_lock() == 0 : false;
        // Only is_lock() == 0 counts as unlocked; any other value, or a null package, shows the
        // lock folder.
        if (unLock) {
            ((ImageView) findCachedViewById(R.id.iv_folder))
                    .setImageResource(R.mipmap.ic_folder);
        } else {
            ((ImageView) findCachedViewById(R.id.iv_folder))
                    .setImageResource(R.mipmap.ic_folder_lock);
        }
        ((TitleBar) findCachedViewById(R.id.title_bar))//标题栏
                .setTitle(packageX != null ? packageX.getTitle() : null);
        ((TextView) findCachedViewById(R.id.tv_detail))
                .setText(packageX != null ? packageX.getIntro() : null);
        RecyclerView recyclerView =
                (RecyclerView) findCachedViewById(R.id.rv_all_app);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // The adapter receives the package itself, which may be null.
        recyclerView.setAdapter(new PackageAppsAdapter(packageX));
        // The folder opens the showcase of this package.
        findCachedViewById(R.id.iv_folder).setOnClickListener(v -> startActivity(new Intent(this, ServiceDetailActivity.class).putExtra("packageX", packageX).putExtra("position", 0)));
        ((MediumBoldTextView) findCachedViewById(R.id.tv_sum))//总额
                .setText(packageX != null ? packageX.getPrice() : null);
        String userCoin = null;
        UserInfoResource userResource = User.Companion.getUser().getUser_resource();
        if (userResource != null) {
            userCoin = userResource.getCoin();//获取用户金币
        }
        // Intrinsics.areEqual tolerates null, so a missing package or is_bought value compares
        // unequal to "1" and takes the unbought branch.
        boolean equals = Intrinsics.areEqual(packageX != null ? packageX.is_bought() : null, "1");
        //如果已经购买
        if (equals) {
            //修改背景颜色
            TextStyleUtils.setRoundBackground(((ConstraintLayout) findCachedViewById(R.id.cl_next)),
                    "#7ECC02", 8.0F);
            ((TextView) findCachedViewById(R.id.tv_next)).setText("跳至加速列表");
            ((TextView) findCachedViewById(R.id.tv_have_gold)).setVisibility(View.GONE);
            ((TextView) findCachedViewById(R.id.tv_paid_label)).setVisibility(View.VISIBLE);
        } else {//没有购买
            TextStyleUtils.setRoundBackground(((ConstraintLayout) findCachedViewById(R.id.cl_next)),
                    "#EF6C42", 8.0F);
            ((TextView) findCachedViewById(R.id.tv_have_gold)).setText("可用金币" + userCoin);
            //显示锁图标
            ((AppCompatImageView) findCachedViewById(R.id.iv_lock)).setVisibility(View.VISIBLE);
            ((TextView) findCachedViewById(R.id.tv_next)).setText("添加服务");
            // A missing coin value counts as 0. Example: coin "12.5" and price "20" give 12.5 <
            // 20, so the not-enough button is shown; coin "30" leaves its visibility untouched.
            double count = userCoin == null ? 0 : Double.parseDouble(userCoin);

            String price = packageX != null ? packageX.getPrice() : null;
            double packagePrice = price != null ? Double.parseDouble(price) : 0;

            // 余额不足
            if (count < packagePrice) {
                ((Button) findCachedViewById(R.id.iv_gold_not_enough)).setVisibility(View.VISIBLE);
            }
        }
        // Runs after the bought branch so its changes win for a guest: it hides the balance, the
        // shortage button and the paid label, and resets the button text, while iv_lock keeps
        // whatever visibility the earlier branch gave it.
        boolean notLoggedIn = User.Companion.getLoginToken().length() == 0;
        if (notLoggedIn) {
            ((TextView) findCachedViewById(R.id.tv_pay_sum)).setText("需要支付：");
            ((TextView) findCachedViewById(R.id.tv_have_gold)).setVisibility(View.GONE);
            ((Button) findCachedViewById(R.id.iv_gold_not_enough)).setVisibility(View.GONE);
            ((TextView) findCachedViewById(R.id.tv_paid_label)).setVisibility(View.GONE);
            ((TextView) findCachedViewById(R.id.tv_next)).setText("添加服务");
        }
//未登录时跳转登录页；已购买时跳转AddAppServiceActivity；否则启动BuyServiceActivity,并传递PackageX对象作为额外的数据。
        ((ConstraintLayout) findCachedViewById(R.id.cl_next))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Login is checked again at click time, so a user who logs in while this
                        // screen stays open goes straight to the bought or buy path.
                        boolean notLoggedIn = User.Companion.getLoginToken().length() == 0;
                        if (notLoggedIn) {//如果未登录
                            openActivity(LoginActivity.class);
                            return;
                        }
                        if (Intrinsics.areEqual(packageX ==
                                null ? null : packageX.is_bought(), "1")) {
                            openActivity(AddAppServiceActivity.class);
                        } else {
                            // The unbought path forwards the package, possibly null, under the key
                            // "packageX".
                            Intent intent = new Intent(PackageDetailActivity.this,
                                    BuyServiceActivity.class);
                            intent.putExtra("packageX", packageX);
                            startActivity(intent);
                        }
                    }
                });
    }
//findCachedViewById() 是一个辅助方法，用于从缓存中获取先前加载的视图，如果视图已经被加载过，则直接从缓存中获取，而不需要再次调用 findViewById()。
    public View findCachedViewById(int i) {
        // Only found views are cached, so an id missing from the layout returns null and is
        // searched again on every call; entries are keyed by the boxed id and live as long as the
        // activity.
        Map<Integer, View> map = this.cachedViews;
        View view = map.get(i);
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
// 获取当前PackageDetailActivity关联的ViewModel的类。
    @Override
    public Class<AppsBase> getViewModelClass() {
        // Names AppsBase as the view model type, matching the generic parameter given to
        // BaseVmActivity.
        return AppsBase.class;
    }
}
