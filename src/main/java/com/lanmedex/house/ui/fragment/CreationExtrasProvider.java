/*
 * Supplies the CreationExtras used when a view model is created for a fragment: the result of an
 * optional producer function, or else the host activity's default extras.
 */
package com.lanmedex.house.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class CreationExtrasProvider extends Lambda<CreationExtras> implements Function0<CreationExtras> {

    private final Function0<CreationExtras> extrasProducer;
    private final Fragment callingFragment;

    public CreationExtrasProvider(Function0<CreationExtras> function0, Fragment fragment) {
        super(0);
        extrasProducer = function0;
        callingFragment = fragment;
    }

    @NotNull
    @Override
    public final CreationExtras invoke() {
        CreationExtras extras;
        // A null producer, or one that returns null, falls through to the activity's extras;
        // requireActivity throws if the fragment is not attached when invoke runs.
        if (extrasProducer != null) {
            extras = extrasProducer.invoke();
            if (extras != null) {
                return extras;
            }
        }
        extras = this.callingFragment.requireActivity().getDefaultViewModelCreationExtras();
        return extras;
    }
}
