/*
 * Hands createViewModelLazy the host activity's default view model factory, so a fragment's view
 * model is built exactly as the activity would build it.
 */
package com.lanmedex.house.ui.dialog;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ProviderFactorySupplier extends Lambda<ViewModelProvider.Factory>
   implements Function0<ViewModelProvider.Factory> {
   final Fragment fragment;

   public ProviderFactorySupplier(Fragment fragment) {
      super(0);
      this.fragment = fragment;
   }

   @Override
   public final ViewModelProvider.Factory invoke() {
      // Evaluated only on first view model access, and requireActivity throws
      // IllegalStateException if the fragment is detached at that moment.
      ViewModelProvider.Factory factory = this.fragment.requireActivity().getDefaultViewModelProviderFactory();
      Intrinsics.checkNotNullExpressionValue(factory, "requireActivity().defaultViewModelProviderFactory");
      return factory;
   }
}
