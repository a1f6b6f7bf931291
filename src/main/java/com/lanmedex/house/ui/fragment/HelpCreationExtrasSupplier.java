/*
 * Produces CreationExtras for the Help screen's view model. A non-null result from the optional
 * producer is returned first, and otherwise the activity's default extras are used.
 */
package com.lanmedex.house.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HelpCreationExtrasSupplier extends Lambda<CreationExtras> implements Function0<CreationExtras> {
   final Function0 extrasProducer;
   final Fragment fragment;

   public HelpCreationExtrasSupplier(Function0 extrasProducer, Fragment fragment) {
      super(0);
      this.extrasProducer = extrasProducer;
      this.fragment = fragment;
   }

   @Override
   public final CreationExtras invoke() {
      // HelpFragment passes null, so in the shown use the activity fallback always applies.
      Function0 producer = this.extrasProducer;
      CreationExtras extras;
      if (producer != null) {
         extras = (CreationExtras) producer.invoke();
         if (extras != null) {
            return extras;
         }
      }

      // requireActivity throws IllegalStateException when the fragment is not attached at first
      // view model access.
      extras = this.fragment.requireActivity().getDefaultViewModelCreationExtras();
      Intrinsics.checkNotNullExpressionValue(extras, "requireActivity().defaultViewModelCreationExtras");
      return extras;
   }
}
