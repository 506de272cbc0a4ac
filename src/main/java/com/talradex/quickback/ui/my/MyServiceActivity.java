/*
 * Shows the user's purchased service resources. onCreate observes the view model's user resources.
 * On the first non-empty result it inflates the content stub, wires the lists and buttons once
 * through setupViews, then refills the package and device lists from the first resource item. A
 * null or empty result inflates a separate empty-state stub instead. onStart calls upData on every
 * start, and appPackages and osTypes are cleared and refilled on each emission. The prolong button
 * forwards the non-zero device types and the packages as extras.
 */
package com.talradex.quickback.ui.my;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.quickback.R;
import com.talradex.quickback.base.BaseVmActivity;
import com.talradex.quickback.model.AppPackage;
import com.talradex.quickback.model.OsType;
import com.talradex.quickback.model.ResourcesItem;
import com.talradex.quickback.ui.device.BuyDevicesActivity;
import com.talradex.quickback.ui.main.MainActivity;

import app.device.adapter.NestedListAdapter;
import app.order.adapter.MyServiceModel;
import app.order.adapter.PackageListAdapter;
import app.util.DimensionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * @description:我的服务
 */
public final class MyServiceActivity extends BaseVmActivity<MyServiceModel> {

    /**
     * Starts empty; onCreate hands it appPackages after each refill.
     */
    public PackageListAdapter packageAdapter = new PackageListAdapter(new ArrayList<>());

    public List<AppPackage> appPackages = new ArrayList<>();

    /**
     * Declared above deviceAdapter so it exists when that initializer streams it; it is still
     * empty then, so the device adapter starts with no rows.
     */
    public List<OsType> osTypes = new ArrayList<>();
    // default-argument constructor: only the list is passed, the flag keeps its default
    public NestedListAdapter deviceAdapter = new NestedListAdapter(osTypes.stream().map(new Function<OsType, List<Object>>() {
        @Override
        public List<Object> apply(OsType osType) {
            return Arrays.asList(osType.getName(), osType.getNum(), osType.getType());
        }
    }).collect(Collectors.toList()));

    /**
     * @description 找到缓存的view
     */
    public View findCachedView(int id) {
        // computeIfAbsent records nothing when findViewById returns null, so an id looked up
        // before its ViewStub is inflated is searched again on the next call instead of being
        // cached as missing.
        return viewCache.computeIfAbsent(id, vId -> findViewById(vId));
    }

    @Override
    public void initData() {
        getViewModel().release();
    }

    @Override
    public Class<MyServiceModel> getViewModelClass() {
        return MyServiceModel.class;
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();


    public final void setupViews() {
        RecyclerView rv = (RecyclerView) findCachedView(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rv.setHasFixedSize(true);
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // All four offsets come from dp2px of 0f, so items get no extra spacing.
                outRect.set(DimensionUtils.INSTANCE.dp2px(MyServiceActivity.this, 0f),
                        DimensionUtils.INSTANCE.dp2px(MyServiceActivity.this, 0f),
                        DimensionUtils.INSTANCE.dp2px(MyServiceActivity.this, 0f),
                        DimensionUtils.INSTANCE.dp2px(MyServiceActivity.this, 0f));
            }
        });
        rv.setAdapter(packageAdapter);


        RecyclerView rv2 = (RecyclerView) findCachedView(R.id.rv_device);
        // The device list is null-checked, so without it the device adapter is simply never
        // attached.
        if (rv2 != null) {
            rv2.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            rv2.setHasFixedSize(true);
            rv2.setAdapter(deviceAdapter);
        }


        Drawable drawable = getResources().getDrawable(R.mipmap.pic_time);
        // setCompoundDrawables draws nothing without bounds, so a 50x50 box is set here in raw
        // pixels, not density-scaled units.
        drawable.setBounds(0, 0, 50, 50);
        TextView textView = (TextView) findCachedView(R.id.tv_card_time);
        textView.setCompoundDrawables(drawable, null, null, null);


        TextView bindPackage = (TextView) findCachedView(R.id.bind_package);
        bindPackage.setOnClickListener(v -> onBindPackageClicked(v));

        TextView bindDevice = (TextView) findCachedView(R.id.bind_device);
        bindDevice.setOnClickListener(v -> onBindDeviceClicked(v));

        TextView prolongTime = (TextView) findCachedView(R.id.prolong_time);
        prolongTime.setOnClickListener(v -> onProlongClicked(v));
    }

    private void onProlongClicked(View v) {
        Intent intent = new Intent(this, BuyAuthTimeActivity.class);
        Bundle bundle = new Bundle();
        List<OsType> types = new ArrayList<>();
        // Only types with a non-zero count are forwarded; for counts 3, 0 and 1 the extra holds
        // two entries.
        osTypes.forEach(osType -> {
            if (osType.getNum() != 0) {
                types.add(osType);
            }
        });
        // The casts hold because both lists are ArrayList instances, which are Serializable.
        bundle.putSerializable("os_type", (Serializable) types);
        bundle.putSerializable("res_pack", (Serializable) appPackages);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void onBindDeviceClicked(View v) {
        startActivity(new Intent(this, BuyDevicesActivity.class));
    }

    private void onBindPackageClicked(View v) {
        Intent main = new Intent(this, MainActivity.class);
        // Passed as a String extra "1", not an int.
        main.putExtra("jumptype", "1");
        startActivity(main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_service);
        getViewModel().getUserResources().observe(this, userResources -> {
            if (userResources != null && !userResources.getItems().isEmpty()) {
                // After inflate the stub removes itself from the hierarchy, so later emissions
                // find null here and setupViews runs only once.
                ViewStub viewStub = findViewById(R.id.vs_empty);
                if (viewStub != null) {
                    viewStub.inflate();
                    setupViews();
                }

                // Clearing first makes each emission replace the previous contents rather than
                // append to them.
                appPackages.clear();
                osTypes.clear();

                // Only the first resource item is shown; any further items are ignored.
                final ResourcesItem resourcesItem = userResources.getItems().get(0);

                appPackages.addAll(resourcesItem.getApp_packages());
                packageAdapter.setPackages(appPackages);

                osTypes.addAll(resourcesItem.getOs_types());
                // A fresh list of name, count and type rows is built, since deviceAdapter was
                // created from the then-empty osTypes.
                deviceAdapter.setLists(osTypes.stream().map(osType -> Arrays.<Object>asList(osType.getName(), osType.getNum(), osType.getType())).collect(Collectors.toList()));

                //防止null值的情况
                String expired_at = resourcesItem.getExpired_at();
                if (expired_at == null) {
                    expired_at = "";
                }
                TextView textView = (TextView) findCachedView(R.id.tv_card_time);
                textView.setText(expired_at.toString());

                TextView tv_num_package = (TextView) findCachedView(R.id.tv_num_package);
                // Shows the package count of the first item, e.g. 3 for three packages.
                tv_num_package.setText(String.valueOf(appPackages.size()));

            } else {
                // Reached for a null result or one with no items; this stub also inflates at most
                // once.
                ViewStub viewStub = findViewById(R.id.vs_empty_none);
                if (viewStub != null) {
                    viewStub.inflate();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including on return from the screens the buttons open; the observer
        // registered in onCreate is already in place.
        getViewModel().upData();
    }
}
