/*
 * Shows a single post held by an activity-scoped MainViewModel: a YouTube player or an image,
 * three blocks of styled section text, and optional native ads above and below. onCreateView
 * inflates the binding, and onViewCreated observes the view model's post, redrawing every part on
 * each emission and starting ad loads whose listeners keep the loaded ads in fields. Those ads and
 * loaders are released in onDestroy, after the binding has already been cleared in onDestroyView,
 * so each callback that touches the view checks the binding first. The exit button and system back
 * both go through exitPost, which releases the player, resets the view model and navigates up.
 */
package com.lanmedex.house.ui.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.navigation.fragment.FragmentKt;

import databinding.FragmentPostBinding;

import model.Post;
import model.Section;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.bumptech.glide.Glide;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.lanmedex.house.R;

import viewmodel.MainViewModel;

import data.PrefsStore;
import data.SeenIds;

import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.jvm.internal.Reflection;

public final class PostFragment extends Fragment implements View.OnClickListener {

    /**
     * Non-null only between onCreateView and onDestroyView; requireBinding is used where null
     * would be a bug.
     */
    private FragmentPostBinding binding;
    /**
     * Assigned only after a first-time successful player setup, and released by exitPost.
     */
    private YouTubePlayer youTubePlayer;
    private PrefsStore prefs;
    /**
     * Resolved on the first getValue. The store, extras and factory all come from the host
     * activity, so the same MainViewModel instance lasts for the activity's lifetime rather than
     * this fragment's.
     */
    private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(
            this,
            Reflection.getOrCreateKotlinClass(MainViewModel.class),
            new ViewModelStoreProvider(this),
            new CreationExtrasProvider(null, this),
            new ViewModelFactoryProvider(this)
    );

    private Post post;
    /**
     * Each slot has a loader and its last loaded ad. The ad is kept so it can be destroyed when a
     * newer one arrives, and again, with its loader, in onDestroy.
     */
    private MaxNativeAdLoader headerAdLoader;
    private MaxAd headerAd;
    private MaxNativeAdLoader footerAdLoader;
    private MaxAd footerAd;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Holds the large-text flag that the observer reads and onClick toggles.
        this.prefs = new PrefsStore(requireContext());

        binding = FragmentPostBinding.inflate(inflater);
        return binding.getRoot();
    }


    @Override
    public void onDestroy() {
        // Each slot destroys its ad before its loader. These are released here rather than in
        // onDestroyView because ads can still arrive after the view is gone.
        if (headerAd != null && headerAdLoader != null)
            headerAdLoader.destroy(headerAd);
        if (headerAdLoader != null)
            headerAdLoader.destroy();

        if (footerAd != null && footerAdLoader != null)
            footerAdLoader.destroy(footerAd);
        if (footerAdLoader != null)
            footerAdLoader.destroy();

        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding drops the view references. The observer stops with the view
        // lifecycle, but ad and player callbacks can still run, so they test this for null.
        binding = null;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Consumes clicks on the header without acting on them.
        binding.tvHeader.setOnClickListener(v -> {
        });

        // Observed with the view's lifecycle owner, so updates stop when the view is destroyed.
        // Each emission redraws the media, text and ad slots from scratch and creates new ad
        // loaders.
        getViewModel().getPost().observe(getViewLifecycleOwner(), post -> {
            this.post = post;
            requireBinding().tvTitle.setText(post.getTitle());

            // The player needs both a video value and an API key. If either is missing, the image
            // URL is tried; with no image URL either, the media area is hidden.
            if (!TextUtils.isEmpty(post.getYoutubeUrl()) && !TextUtils.isEmpty(post.getYoutubeApiKey())) {
                binding.ivImage.setVisibility(View.GONE);
                YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
                // A fresh player fragment replaces whatever is in the youtube_player container and
                // is then initialized asynchronously; the listener decides whether the video is
                // shown.
                getChildFragmentManager().beginTransaction().replace(R.id.youtube_player, playerFragment).commit();
                playerFragment.initialize(post.getYoutubeApiKey(), new YouTubeInitListener(post));
            } else if (!TextUtils.isEmpty(post.getImageUrl())) {
                binding.ivImage.setVisibility(View.VISIBLE);
                // Glide shows the loading drawable until the image arrives.
                Glide.with(requireContext()).load(post.getImageUrl()).placeholder(R.drawable.loading).into(binding.ivImage);
            } else {
                binding.ivImage.setVisibility(View.GONE);
            }

            // The size toggle is offered only when at least one block has sections, and the saved
            // preference is applied before the text is rendered. Example: with empty header and
            // footer lists and one body section, the button is still shown.
            if (post.getHeaderSections().isEmpty() && post.getBodySections().isEmpty() && post.getFooterSections().isEmpty()) {
                binding.btnTextSize.setVisibility(View.GONE);
            } else {
                applyTextSize(prefs.isTextLarge());

                binding.btnTextSize.setVisibility(View.VISIBLE);
                binding.btnTextSize.setOnClickListener(this);
            }


            // Each block hides its own view when its list is empty.
            renderSpannedText(requireBinding().tvHeader, post.getHeaderSections());
            renderSpannedText(requireBinding().tvBody, post.getBodySections());
            renderSpannedText(requireBinding().tvFooter, post.getFooterSections());

            if (!TextUtils.isEmpty(post.getHeaderAdUnitId())) {
                headerAdLoader = new MaxNativeAdLoader(post.getHeaderAdUnitId(), requireContext());
                // The listener captures this local rather than the field, so it destroys earlier
                // ads with the loader that loaded them even after a later emission replaces
                // headerAdLoader.
                final MaxNativeAdLoader headerLoader = headerAdLoader;
                if (headerLoader != null) {

                    headerLoader.setNativeAdListener(new MaxNativeAdListener() {
                        @Override
                        public void onNativeAdLoaded(@Nullable final MaxNativeAdView maxNativeAdView, final MaxAd maxAd) {
                            // Only one ad per slot is held: the previous ad is destroyed before
                            // the field takes the new one, so onDestroy has a single ad to destroy
                            // per slot.
                            if (headerAd != null)
                                headerLoader.destroy(headerAd);
                            headerAd = maxAd;
                            // An ad that arrives after the view is gone is only kept for destroy.
                            if (binding == null)
                                return;
                            // removeAllViews keeps the slot to one ad view when a replacement
                            // arrives.
                            binding.layoutHeaderAd.removeAllViews();
                            binding.layoutHeaderAd.addView(maxNativeAdView);
                            binding.layoutHeaderAd.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                            // A failed load collapses the slot, if the view is still there.
                            if (binding != null)
                                binding.layoutHeaderAd.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNativeAdClicked(final MaxAd maxAd) {
                        }

                    });

                    // createAdView gives each load its own inflated template view.
                    headerLoader.loadAd(createAdView());
                }
            } else {
                // With no ad unit id, no loader is created and the slot is hidden.
                binding.layoutHeaderAd.setVisibility(View.GONE);
            }

            // Same flow as the header slot, using the footer fields and layout.
            if (!TextUtils.isEmpty(post.getFooterAdUnitId())) {
                footerAdLoader = new MaxNativeAdLoader(post.getFooterAdUnitId(), requireContext());
                final MaxNativeAdLoader footerLoader = footerAdLoader;
                if (footerLoader != null) {

                    footerLoader.setNativeAdListener(new MaxNativeAdListener() {
                        @Override
                        public void onNativeAdLoaded(@Nullable final MaxNativeAdView maxNativeAdView, final MaxAd maxAd) {
                            if (footerAd != null)
                                footerLoader.destroy(footerAd);
                            footerAd = maxAd;
                            if (binding == null)
                                return;
                            binding.layoutFooterAd.removeAllViews();
                            binding.layoutFooterAd.addView(maxNativeAdView);
                            binding.layoutFooterAd.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                            if (binding != null)
                                binding.layoutFooterAd.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNativeAdClicked(final MaxAd maxAd) {
                        }

                    });

                    footerLoader.loadAd(createAdView());
                }
            } else {
                binding.layoutFooterAd.setVisibility(View.GONE);
            }
        });

        // The exit listener is set once per view; the size button's listener is set in the
        // observer only when the button is shown.
        requireBinding().btnExit.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Views are matched by identity against the current binding.
        if (v == requireBinding().btnExit) {
            exitPost();
        } else if (v == requireBinding().btnTextSize) {
            // Flips and saves the preference, then reapplies sizes from the saved value. For
            // example, false becomes true, so large_size and the decrease icon are used.
            prefs.setTextLarge(!prefs.isTextLarge());
            applyTextSize(prefs.isTextLarge());
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Enabled from the start and tied to this fragment's lifecycle, so back goes through
        // exitPost only while the fragment is started, and the callback is removed when the
        // fragment is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitPost();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }


    private void exitPost() {
        // The player exists only after a first-time setup succeeded; otherwise there is nothing to
        // release.
        if (youTubePlayer != null) {
            youTubePlayer.release();
        }

        // The view model outlives this fragment, so its state is reset before navigating up.
        resetViewModel();
        FragmentKt.findNavController(this).navigateUp();
    }

    private MaxNativeAdView createAdView() {
        // Binds the ids in the ad_native layout to the title, body, icon, media, options and
        // call-to-action slots that the ad fills in.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.ad_native)
                .setTitleTextViewId(R.id.ad_native_title)
                .setBodyTextViewId(R.id.ad_native_body)
                .setIconImageViewId(R.id.ad_native_icon)
                .setMediaContentViewGroupId(R.id.ad_native_media)
                .setOptionsContentViewGroupId(R.id.ad_native_options)
                .setCallToActionButtonId(R.id.ad_native_cta).build();
        return new MaxNativeAdView(binder, requireContext());
    }

    private void resetViewModel() {
        getViewModel().reset();
    }

    private FragmentPostBinding requireBinding() {
        // Throws NullPointerException outside the view's lifetime instead of returning null.
        return Objects.requireNonNull(binding);
    }

    private MainViewModel getViewModel() {
        // The first call creates or fetches the view model from the activity's store.
        return (MainViewModel) viewModel.getValue();
    }

    private void applyTextSize(boolean isTextLarge) {
        // getDimensionPixelSize returns pixels, so COMPLEX_UNIT_PX keeps them from being scaled
        // again, as the default sp unit would do. The button icon shows the opposite action.
        if (isTextLarge) {
            requireBinding().tvHeader.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    requireContext().getResources().getDimensionPixelSize(R.dimen.large_size)
            );
            requireBinding().tvBody.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    requireContext().getResources().getDimensionPixelSize(R.dimen.large_size)
            );

            requireBinding().tvFooter.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    requireContext().getResources().getDimensionPixelSize(R.dimen.large_size)
            );

            requireBinding().btnTextSize.setImageDrawable(ContextCompat.getDrawable(
                    requireContext(), R.drawable.ic_medium_baseline_text_decrease
            ));
        } else {
            requireBinding().tvHeader.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    requireContext().getResources().getDimensionPixelSize(R.dimen.medium_size)
            );
            requireBinding().tvBody.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    requireContext().getResources().getDimensionPixelSize(R.dimen.medium_size)
            );

            requireBinding().tvFooter.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    requireContext().getResources().getDimensionPixelSize(R.dimen.medium_size)
            );

            requireBinding().btnTextSize.setImageDrawable(ContextCompat.getDrawable(
                    requireContext(), R.drawable.ic_medium_baseline_text_increase
            ));
        }
    }

    private void renderSpannedText(TextView textView, List<Section> sections) {
        // Worked example: sections (Intro, abc) and (empty heading, def) give Intro styled at
        // 0..5, a newline, abc, a blank line, then def, for a total length of 14.
        if (!sections.isEmpty()) {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            for (Section section : sections) {
                // The blank-line separator goes only between sections, never before the first one.
                if (builder.length() > 0)
                    builder.append("\n\n");
                if (!TextUtils.isEmpty(section.getHeading())) {
                    builder.append(section.getHeading());

                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(requireActivity().getColor(
                            R.color.parent_accent_color
                    ));

                    // The three spans cover just the heading that was appended, from the length
                    // minus the heading length to the end: accent color, bold and 1.2 times the
                    // size.
                    builder.setSpan(
                            foregroundColorSpan,
                            builder.length() - section.getHeading().length(),
                            builder.length(),
                            0
                    );

                    builder.setSpan(
                            new StyleSpan(Typeface.BOLD),
                            builder.length() - section.getHeading().length(),
                            builder.length(),
                            0
                    );

                    builder.setSpan(
                            new RelativeSizeSpan(1.2f),
                            builder.length() - section.getHeading().length(),
                            builder.length(),
                            0
                    );
                    // A single newline separates the heading from its text.
                    builder.append("\n");
                }
                builder.append(section.getText());
            }

            // LinkMovementMethod lets clickable spans in the section text respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(builder, TextView.BufferType.SPANNABLE);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the asynchronous result of player setup for one post. The post is captured so that a
     * later emission does not change which post it acts on.
     */
    private final class YouTubeInitListener implements YouTubePlayer.OnInitializedListener {

        private final Post post;

        YouTubeInitListener(Post post) {
            this.post = post;
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
            // Setup may end after the user has left this screen; then there is nothing to show.
            if (binding == null)
                return;
            // A post's video is shown only the first time; afterwards its image is shown instead.
            boolean seenBefore = false;
            // Scans every recorded id; seenBefore becomes true on any match.
            for (Integer seenId : SeenIds.getAll()) {
                if (seenId.intValue() == post.getId()) {
                    seenBefore = true;
                }
            }
            if (seenBefore) {
                binding.layoutYoutube.setVisibility(View.GONE);
                binding.ivImage.setVisibility(View.VISIBLE);
                Glide.with(requireContext()).load(post.getImageUrl()).placeholder(R.drawable.loading).into(binding.ivImage);
                return;
            }
            // The id is recorded before playing, so the next setup for the same post takes the
            // image branch.
            SeenIds.getAll().add(post.getId());
            binding.layoutYoutube.setVisibility(View.VISIBLE);
            binding.ivImage.setVisibility(View.GONE);
            // The player is kept for release either way, but only set up when it was not restored.
            youTubePlayer = player;
            if (!wasRestored) {
                if (youTubePlayer != null) {
                    youTubePlayer.b(false);
                    youTubePlayer.setPlayerStyle(post.isDefaultStyle() ? (YouTubePlayer.PlayerStyle.DEFAULT) : (YouTubePlayer.PlayerStyle.MINIMAL));
                    final String videoId = post.getYoutubeUrl();
                    // loadVideo starts playback at once; cueVideo prepares the video and waits for
                    // the user to press play.
                    if (post.isAutoPlay())
                        youTubePlayer.loadVideo(videoId);
                    else
                        youTubePlayer.cueVideo(videoId);
                }

            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            if (binding == null)
                return;
            // Shows the setup result as a long toast and leaves the video area as it was.
            Toast.makeText(requireContext(), youTubeInitializationResult.toString(), Toast.LENGTH_LONG).show();
        }
    }

}
