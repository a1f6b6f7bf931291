/*
 * Returns the host activity's ViewModelStore for a fragment, so any view model resolved through it
 * is kept in the activity's store and survives the fragment.
 */
package com.lanmedex.house.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {

    private final Fragment callingFragment;

    public ViewModelStoreProvider(Fragment fragment) {
        super(0);
        callingFragment = fragment;
    }

    @NotNull
    @Override
    public final ViewModelStore invoke() {
        // Throws IllegalStateException if called before the fragment is attached.
        final ViewModelStore viewModelStore = this.callingFragment.requireActivity().getViewModelStore();
        return viewModelStore;
    }
}
