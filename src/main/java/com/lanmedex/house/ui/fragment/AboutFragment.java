/*
 * Builds the About screen in onCreateView. It sets the version label, shows optional entries that
 * have configured strings, and lists services one per line. Tapping the version label opens this
 * app's own store page, trying the market scheme before the web store. System back goes through
 * exitScreen, which resets the activity-shared MainViewModel and then navigates up. onAttach
 * registers that back callback.
 */
package com.lanmedex.house.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.navigation.fragment.FragmentKt;

import com.lanmedex.house.R;

import databinding.AboutFragmentBinding;

import viewmodel.MainViewModel;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class AboutFragment extends Fragment
   implements View.OnClickListener {
   private AboutFragmentBinding binding;
   /**
    * Read only in resetState, so the shared MainViewModel is looked up in the activity's store on
    * the first back press.
    */
   private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(
      this,
      Reflection.getOrCreateKotlinClass(MainViewModel.class),
      new AboutViewModelStoreSupplier(this),
      new AboutCreationExtrasSupplier(null, this),
      new AboutProviderFactorySupplier(this)
   );

   private final void resetState() {
      this.getViewModel().reset();
   }

   private final void exitScreen() {
      // The reset happens before navigateUp, while the fragment is still attached and
      // requireActivity can reach the store.
      this.resetState();
      FragmentKt.findNavController(this).navigateUp();
   }

   private final AboutFragmentBinding requireBinding() {
      // Throws NullPointerException outside the view's lifetime, once onDestroyView has cleared
      // binding.
      return Objects.requireNonNull(this.binding);
   }

   private final MainViewModel getViewModel() {
      return (MainViewModel)this.viewModel.getValue();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      this.binding = AboutFragmentBinding.inflate(inflater);
      this.requireBinding().versionText.setOnClickListener(this);
      // "0.4" fills the placeholder in the version_name format string.
      this.requireBinding().versionText.setText(this.getResources().getString(R.string.version_name, "0.4"));
      // Only show the entries that have a configured value
      CharSequence value = this.getResources().getString(R.string.app_slogan);
      // An entry whose string is empty keeps the visibility set in its layout.
      if (!TextUtils.isEmpty(value)) {
         this.requireBinding().sloganView.setVisibility(View.VISIBLE);
      }

      value = this.getResources().getString(R.string.app_website);
      if (!TextUtils.isEmpty(value)) {
         this.requireBinding().websiteView.setVisibility(View.VISIBLE);
      }

      value = this.getResources().getString(R.string.app_email);
      if (!TextUtils.isEmpty(value)) {
         this.requireBinding().emailView.setVisibility(View.VISIBLE);
      }

      value = this.getResources().getString(R.string.app_privacy);
      if (!TextUtils.isEmpty(value)) {
         this.requireBinding().privacyView.setVisibility(View.VISIBLE);
      }

      String[] listDes = this.getResources().getStringArray(R.array.about_list_service);
      StringBuilder sb = new StringBuilder();

      // Entries are joined with a newline between them and none after the last: {"A","B"} gives
      // "A\nB", and an empty array leaves the text empty.
      for(int i = 0; i < listDes.length; ++i) {
         sb.append(listDes[i]);
         if (i < listDes.length - 1) {
            sb.append("\n");
         }
      }

      this.requireBinding().serviceListText.setText(sb.toString());
      return this.requireBinding().getRoot();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Releases the destroyed view tree, and the next onCreateView inflates a new binding.
      this.binding = null;
   }

   @Override
   public void onClick(View view) {
      Intrinsics.checkNotNullParameter(view, "view");
      // Only the version label reacts, and taps on any other view do nothing.
      if (view == this.requireBinding().versionText) {
         // Uses this app's own package name, so the store opens on this app's page.
         Uri uri = Uri.parse("market://details?id=" + this.requireActivity().getPackageName());
         Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
         // NO_HISTORY drops the store screen from history once left, and NEW_DOCUMENT with
         // MULTIPLE_TASK launches it in its own task.
         goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
         );

         try {
            this.startActivity(goToMarket);
         } catch (ActivityNotFoundException e) {
            Uri uriWeb = Uri.parse(
               "https://play.google.com/store/apps/details?id=" + this.requireActivity().getPackageName()
            );
            this.startActivity(new Intent(Intent.ACTION_VIEW, uriWeb));
         }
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
            // Overrides the default back handling so shared state is reset before leaving.
            exitScreen();
         }
      }

      OnBackPressedCallback onBackCallback = new OnBackCallback();
      // Bound to this fragment's lifecycle, so the callback is active only while the fragment is
      // started and is removed when it is destroyed. super(true) makes it enabled from the start.
      this.requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackCallback);
   }
}
