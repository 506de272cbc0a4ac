package com.talradex.quickback.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;


import app.base.BaseViewModel;
import app.event.EventBus;

/**
 * A screen with a view model, made from the declared class; its subscribers are registered on the event bus
 * while it lives. Written in Java so that Kotlin screens can read the model both as viewModel and getViewModel().
 */
public class BaseVmActivity<VM extends BaseViewModel> extends BaseActivity {
    private VM viewModel;

    /** The view model class: by default the type argument this screen declares. */
    @SuppressWarnings("unchecked")
    public Class<VM> getViewModelClass() {
        return (Class<VM>) BaseSubscribers.typeArgument(getClass());
    }

    public Class<VM> viewModelClass() {
        return getViewModelClass();
    }

    public VM getViewModel() {
        if (viewModel == null) viewModel = new ViewModelProvider(this).get(viewModelClass());
        return viewModel;
    }

    public VM viewModel() {
        return getViewModel();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseSubscribers.register(this);
        initData();
    }

    /** Loads the screen's data once it is set up. */
    public void initData() {
    }

    @Override
    protected void onDestroy() {
        EventBus.INSTANCE.unregister(this);
        super.onDestroy();
    }
}
