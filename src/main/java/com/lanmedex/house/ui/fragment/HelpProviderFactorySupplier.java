/*
 * Gives the Help screen's view model lazy the host activity's default factory, so MainViewModel is
 * created exactly as for the activity.
 */
package com.lanmedex.house.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HelpProviderFactorySupplier extends Lambda<ViewModelProvider.Factory>
   implements Function0<ViewModelProvider.Factory> {
   final Fragment fragment;

   public HelpProviderFactorySupplier(Fragment fragment) {
      super(0);
      this.fragment = fragment;
   }

   @Override
   public final ViewModelProvider.Factory invoke() {
      // Evaluated on first view model access, and requireActivity throws IllegalStateException if
      // the fragment is detached at that time.
      ViewModelProvider.Factory factory = this.fragment.requireActivity().getDefaultViewModelProviderFactory();
      Intrinsics.checkNotNullExpressionValue(factory, "requireActivity().defaultViewModelProviderFactory");
      return factory;
   }
}
