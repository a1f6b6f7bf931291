/*
 * Shows help text joined from a string array and lets the user toggle it between a large and a
 * medium size, a choice read from and written to PrefsStore. onCreateView creates the PrefsStore
 * before the binding. onViewCreated then fills the text, applies the stored size and wires both
 * buttons. The back button and system back both run exitScreen, which resets the activity-shared
 * MainViewModel and navigates up.
 */
package com.lanmedex.house.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.navigation.fragment.FragmentKt;

import com.lanmedex.house.R;

import databinding.HelpFragmentBinding;

import viewmodel.MainViewModel;

import data.PrefsStore;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class HelpFragment extends Fragment
   implements View.OnClickListener {
   private HelpFragmentBinding binding;
   /**
    * The store, extras and factory come from the host activity, so this resolves to the
    * MainViewModel shared with the activity, and it is read only in resetState.
    */
   private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(
      this,
      Reflection.getOrCreateKotlinClass(MainViewModel.class),
      new HelpViewModelStoreSupplier(this),
      new HelpCreationExtrasSupplier(null, this),
      new HelpProviderFactorySupplier(this)
   );
   /**
    * Created in onCreateView and read by onViewCreated and onClick, so it must exist before the
    * view is set up.
    */
   private PrefsStore prefs;

   private final void resetState() {
      this.getViewModel().reset();
   }

   private final void exitScreen() {
      // Resets before navigateUp, while the fragment is still attached to the activity that owns
      // the store.
      this.resetState();
      FragmentKt.findNavController(this).navigateUp();
   }

   private final HelpFragmentBinding requireBinding() {
      // Throws NullPointerException outside the view's lifetime, when binding is null.
      return Objects.requireNonNull(this.binding);
   }

   private final MainViewModel getViewModel() {
      return (MainViewModel)this.viewModel.getValue();
   }

   /**
    * The button icon shows the opposite action: decrease while large, increase while medium. Sizes
    * are in pixels, which matches getDimensionPixelSize.
    */
   private final void updateTextSize(boolean isTextLarge) {
      if (isTextLarge) {
         // getDimensionPixelSize rounds the dimension to whole pixels before it is applied.
         this.requireBinding().helpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.requireContext().getResources().getDimensionPixelSize(R.dimen.large_size));
         this.requireBinding()
            .textSizeButton
            .setImageDrawable(
               ContextCompat.getDrawable(this.requireContext(), R.drawable.ic_medium_baseline_text_decrease)
            );
      } else {
         this.requireBinding().helpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.requireContext().getResources().getDimensionPixelSize(R.dimen.medium_size));
         this.requireBinding()
            .textSizeButton
            .setImageDrawable(
               ContextCompat.getDrawable(this.requireContext(), R.drawable.ic_medium_baseline_text_increase)
            );
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // Must come before onViewCreated, which reads isTextLarge from it.
      this.prefs = new PrefsStore(this.requireContext());
      this.binding = HelpFragmentBinding.inflate(inflater);
      return this.requireBinding().getRoot();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Lets go of the destroyed views, and the next onCreateView inflates a new binding.
      this.binding = null;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(view, "view");
      super.onViewCreated(view, savedInstanceState);
      String[] list = this.getResources().getStringArray(R.array.help_list_txt);
      StringBuilder sb = new StringBuilder();

      // Entries are separated by a blank line, with none after the last: {"A","B"} gives "A\n\nB".
      for(int i = 0; i < list.length; ++i) {
         sb.append(list[i]);
         if (i < list.length - 1) {
            sb.append("\n\n");
         }
      }

      this.requireBinding().helpText.setText(sb.toString());
      // Restores the stored size each time the view is recreated, for example when returning from
      // the back stack.
      this.updateTextSize(this.prefs.isTextLarge());
      this.requireBinding().textSizeButton.setOnClickListener(this);
      this.requireBinding().backButton.setOnClickListener(this);
   }

   @Override
   public void onClick(View view) {
      // The back button shares exitScreen with system back, so both reset the shared view model.
      if (view == this.requireBinding().backButton) {
         this.exitScreen();
      } else if (view == this.requireBinding().textSizeButton) {
         // Toggle between the large and the medium text size
         // Writes the inverse of the stored value, then reads it back so the view follows what was
         // saved.
         this.prefs.setTextLarge(!this.prefs.isTextLarge());
         this.updateTextSize(this.prefs.isTextLarge());
      }

   }

   @Override
   public void onAttach(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      super.onAttach(context);
      class OnBackCallback extends OnBackPressedCallback {
         OnBackCallback() {
            super(true);
         }

         @Override
         public void handleOnBackPressed() {
            // Replaces the default back handling so the view model is reset before leaving.
            exitScreen();
         }
      }

      OnBackPressedCallback onBackCallback = new OnBackCallback();
      // Tied to this fragment's lifecycle, so the callback is active only while the fragment is
      // started and is removed when it is destroyed.
      this.requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackCallback);
   }
}
