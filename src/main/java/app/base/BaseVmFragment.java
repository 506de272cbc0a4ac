/*
 * Supplies a subclass with a lazily made view model and ties its event subscriptions to the
 * fragment's lifetime. getViewModel resolves the class through viewModelClass, picks the activity
 * or the fragment as the owner, and caches the result. Registration happens in onCreate and
 * removal in onDestroy, so subscribers are live for the whole lifetime of the fragment, not just
 * its view.
 */
package app.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.talradex.quickback.base.BaseSubscribers;


import app.event.EventBus;

/**
 * A fragment with a view model made from the declared class (shared with its activity when
 * isShareViewModel()); its subscribers are registered on the event bus while it lives.
 */
public class BaseVmFragment<VM extends BaseViewModel> extends BaseFragment {
    private VM viewModel;

    @SuppressWarnings("unchecked")
    public Class<VM> getViewModelClass() {
        // The cast is unchecked. A wrong class shows up only later, when ViewModelProvider.get
        // receives it.
        return (Class<VM>) BaseSubscribers.typeArgument(getClass());
    }

    public Class<VM> viewModelClass() {
        return getViewModelClass();
    }

    public boolean isShareViewModel() {
        return false;
    }

    public boolean getShouldShowLoading() {
        return false;
    }

    public VM getViewModel() {
        // The view model is made on first access and kept in the field. Later calls return the
        // same object even if isShareViewModel would now answer differently.
        if (viewModel == null) {
            // With the activity as owner, sibling fragments that ask for the same class get one
            // shared instance. requireActivity throws if the fragment is not attached yet.
            ViewModelProvider provider = isShareViewModel() ? new ViewModelProvider(requireActivity()) : new ViewModelProvider(this);
            viewModel = provider.get(viewModelClass());
        }
        return viewModel;
    }

    public VM viewModel() {
        return getViewModel();
    }

    /** Whether the fragment's subscribers go on the event bus. */
    public boolean useEventBus() {
        return true;
    }

    /** Whether the fragment uses its view model (the default). */
    public boolean isUseViewModelOrDefault() {
        return true;
    }

    /** Called when the fragment comes back into view. */
    public void onFragmentResume() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is done in onCreate rather than in onViewCreated, so events still arrive
        // while the view is destroyed but the fragment lives.
        if (useEventBus()) BaseSubscribers.register(this);
    }

    @Override
    public void onDestroy() {
        // The fragment unregisters on every destroy, whatever useEventBus returned. The bus
        // wrapper's unregister is called even when nothing was registered.
        EventBus.INSTANCE.unregister(this);
        super.onDestroy();
    }
}
