/*
 * Fills a bottom sheet each time the activity-shared MainViewModel emits a ServiceInfo.
 * onViewCreated subscribes with the view lifecycle, and each emission stores the ServiceInfo,
 * wires both buttons to onClick and rebuilds the colored message. onClick reads the stored package
 * name, tries the market scheme before the web store, then dismisses. The binding exists only
 * between onCreateView and onDestroyView.
 */
package com.lanmedex.house.ui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanmedex.house.R;

import viewmodel.MainViewModel;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import databinding.ServiceDialogBinding;

import model.ServiceInfo;

/**
 * Bottom sheet that offers another app for install, built from the ServiceInfo that the shared
 * MainViewModel publishes. Install opens its store page and close only dismisses the sheet.
 */
public final class ServiceDialogFragment extends BottomSheetDialogFragment
   implements View.OnClickListener {
   private ServiceDialogBinding binding;
   /**
    * Resolved on first getValue. The store, extras and factory all come from the host activity, so
    * this is the same MainViewModel instance the activity and its other fragments use.
    */
   private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(
      this,
      Reflection.getOrCreateKotlinClass(MainViewModel.class),
      new ViewModelStoreSupplier(this),
      new CreationExtrasSupplier(null, this),
      new ProviderFactorySupplier(this)
   );
   /**
    * Assigned by the observer before either button gets its listener, so onClick always finds it
    * set once a button can be tapped.
    */
   private ServiceInfo service;

   private final ServiceDialogBinding requireBinding() {
      // Throws NullPointerException when called outside the view's lifetime, while binding is
      // null.
      return Objects.requireNonNull(this.binding);
   }

   private final MainViewModel getViewModel() {
      return (MainViewModel) this.viewModel.getValue();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The normal dialog style, with the theme supplying the bottom sheet's look.
      this.setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
   }

   @Override
   public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
   ) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      this.binding = ServiceDialogBinding.inflate(inflater);
      return this.requireBinding().getRoot();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Cleared so the destroyed view tree is not held, and a later onCreateView inflates a fresh
      // binding.
      this.binding = null;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(view, "view");
      super.onViewCreated(view, savedInstanceState);
      LiveData serviceInfo = this.getViewModel().getServiceInfo();
      // Observing with the view's lifecycle stops updates after onDestroyView, when requireBinding
      // would throw.
      LifecycleOwner owner = this.getViewLifecycleOwner();
      final class ServiceObserver extends Lambda implements Function1 {
         ServiceObserver() {
            super(1);
         }

         // Shows the service description followed by the install message
         public final void invoke(ServiceInfo it) {
            ServiceDialogFragment.this.service = it;
            ServiceDialogFragment.this.requireBinding().installButton.setOnClickListener(ServiceDialogFragment.this);
            ServiceDialogFragment.this.requireBinding().closeButton.setOnClickListener(ServiceDialogFragment.this);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ForegroundColorSpan span;
            if (!TextUtils.isEmpty(it.getDescription())) {
               String hint = it.getDescription();
               // The isEmpty check guarantees at least one character, so length minus one is a
               // valid index. For "Fast app" the last character is "t", so the text becomes "Fast
               // app.".
               String lastChar = hint.substring(hint.length() - 1);
               Intrinsics.checkNotNullExpressionValue(lastChar, "this as java.lang.String).substring(startIndex)");
               // Make sure the description ends with a period
               if (!StringsKt.endsWith(lastChar, ".", true)) {
                  hint = hint + ".";
               }

               ssb.append(hint);
               ForegroundColorSpan hintSpan = new ForegroundColorSpan(
                  ContextCompat.getColor(ServiceDialogFragment.this.requireContext(), R.color.dialog_color)
               );
               // The builder was empty before this append, so the range is 0 to hint.length and
               // colors only the description.
               ssb.setSpan(hintSpan, ssb.length() - hint.length(), ssb.length(), 0);
               String hintFormatted = String.format(
                  "\n%s", ServiceDialogFragment.this.getString(R.string.other_apps_install_message)
               );
               // The leading newline puts the install message on its own line under the
               // description.
               ssb.append(hintFormatted);
               span = new ForegroundColorSpan(
                  ContextCompat.getColor(ServiceDialogFragment.this.requireContext(), R.color.dialog_hint_color)
               );
            } else {
               ssb.append(ServiceDialogFragment.this.getString(R.string.other_apps_install_message));
               span = new ForegroundColorSpan(
                  ContextCompat.getColor(ServiceDialogFragment.this.requireContext(), R.color.dialog_color)
               );
            }

            // Both branches end with the install message, so counting its length back from the end
            // colors just the message and never the newline or description. For example, a 9-char
            // description, the newline and a 20-char message give length 30 and a span from 10 to
            // 30.
            ssb.setSpan(span, ssb.length() - ServiceDialogFragment.this.getString(R.string.other_apps_install_message).length(), ssb.length(), 0);
            // Lets clickable spans inside the message, if the strings carry any, respond to taps.
            ServiceDialogFragment.this.requireBinding().messageView.setMovementMethod(LinkMovementMethod.getInstance());
            ServiceDialogFragment.this.requireBinding().messageView.setText(ssb, TextView.BufferType.SPANNABLE);
         }

         @Override
         public Object invoke(Object p1) {
            // Bridges the untyped Function1 call to the typed invoke, and returns Unit because the
            // interface needs a result.
            this.invoke((ServiceInfo) p1);
            return Unit.INSTANCE;
         }
      }

      Function1 observer = new ServiceObserver();
      // The lambda adapts Function1 to a LiveData Observer. A value already held is delivered once
      // the view lifecycle becomes active.
      serviceInfo.observe(owner, o -> observer.invoke(o));
   }

   @Override
   public void onClick(View view) {
      Intrinsics.checkNotNullParameter(view, "view");
      if (view == this.requireBinding().installButton) {
         // Uses the package name stored by the most recent emission.
         Uri uri = Uri.parse("market://details?id=" + this.service.getPackageName());
         Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
         // NO_HISTORY keeps the store screen out of the back stack once it is left. NEW_DOCUMENT
         // with MULTIPLE_TASK opens it in a separate task.
         goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
         );

         try {
            this.startActivity(goToMarket);
         } catch (ActivityNotFoundException e) {
            Uri uriWeb = Uri.parse(
               "https://play.google.com/store/apps/details?id=" + this.service.getPackageName()
            );
            this.startActivity(new Intent(Intent.ACTION_VIEW, uriWeb));
         }
      } else if (view != this.requireBinding().closeButton) {
         return;
      }

      // Also reached after install, so the sheet closes once the store is launched.
      this.dismiss();
   }
}
