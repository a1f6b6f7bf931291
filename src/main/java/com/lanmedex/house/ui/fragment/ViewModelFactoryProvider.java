/*
 * Supplies, on each call, the host activity's default view model factory for a fragment, so view
 * models built through it are created as the activity would create them.
 */
package com.lanmedex.house.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class ViewModelFactoryProvider extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {

    private final Fragment callingFragment;

    public ViewModelFactoryProvider(Fragment fragment) {
        super(0);
        callingFragment = fragment;
    }

    @NotNull
    @Override
    public final ViewModelProvider.Factory invoke() {
        // requireActivity throws IllegalStateException if the fragment is not attached when invoke
        // runs.
        ViewModelProvider.Factory factory = this.callingFragment.requireActivity().getDefaultViewModelProviderFactory();
        return factory;
    }
}
