/*
 * Runs a three-slide onboarding pager with a dots indicator, a margin-and-scale page effect, and a
 * native ad that is reloaded on page changes. The Next button appears only after a delay set by
 * remote config. Tapping it on the last slide calls openNextScreen. On first open, that shows
 * SetupFragment inside this activity; otherwise it starts MainActivity in a fresh task. In both
 * cases it then clears the first-open flag, so its check must run before the flag is written.
 */
package com.soltara.applock.activity;

import adapter.IntroAdapter;

import analytics.EventLogger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.soltara.security.applock.R;

import databinding.ActivityIntroBinding;

import fragment.SetupFragment;

import java.util.ArrayList;
import java.util.List;

import model.IntroItem;

import utils.AppPreferences;
import utils.AppUtils;
import utils.LocaleHelper;
import utils.NativeAdHelper;
import utils.RemoteConfigValues;

public class IntroActivity extends AppCompatActivity {
    public static final String TAG = "IntroActivity";

    public static final int REQUEST_CODE_INTRO = 8226;
    public static final int RESULT_CODE_INTRO = 234;
    /**
     * Filled in onCreate with three items, so the last index is 2. onNextClicked and the
     * not-first-open jump both derive that index from size() - 1.
     */
    public List slides = new ArrayList<>();
    public ActivityIntroBinding binding;
    public Context baseContext;

    /**
     * Only the Y scale changes, and the formula is not clamped. Position 0.5 gives 0.85 + 0.5 *
     * 0.14 = 0.92, while position 2 gives 0.85 - 0.14 = 0.71.
     */
    public static void scalePage(View view, float position) {
        // Center page scales to 0.99f, side pages down to 0.85f.
        float scaleFactor = 0.85f + (1 - Math.abs(position)) * 0.14f;
        view.setScaleY(scaleFactor);
    }


    /**
     * With three slides, tapping at index 2 logs the click and leaves the pager. At any earlier
     * index it moves forward one page with animation.
     */
    private void onNextClicked(View view) {
        if (binding.viewPager.getCurrentItem() == slides.size() - 1) {
            EventLogger.logEvent("click_last_item_intro");
            openNextScreen();
        } else {
            int count = binding.viewPager.getAdapter().getItemCount();
            if (binding.viewPager.getCurrentItem() < count) {
                binding.viewPager.setCurrentItem(binding.viewPager.getCurrentItem() + 1);
            }
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Returns before calling super when no context is given.
        if (newBase == null) {
            return;
        }
        // Keeps the context as it arrived, before the locale wrapping, so getActiveContext can
        // hand it out.
        baseContext = newBase;
        super.attachBaseContext(LocaleHelper.INSTANCE.applyLocale(newBase));
    }

    public final void configurePager(ViewPager2 viewPager) {
        // With clipping off, neighbouring pages can draw outside the pager's bounds and show
        // beside the current one.
        viewPager.setClipChildren(false);
        viewPager.setClipToPadding(false);
        viewPager.setOffscreenPageLimit(3); // Preload nhiều trang
        ((RecyclerView) viewPager.getChildAt(0)).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        CompositePageTransformer transformer = new CompositePageTransformer();
        // CompositePageTransformer applies these in the order added: first the 40 px gap, then the
        // vertical scaling.
        transformer.addTransformer(new MarginPageTransformer(40));
        transformer.addTransformer((page, position) -> IntroActivity.scalePage(page, position));

        viewPager.setPageTransformer(transformer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Avoid a second instance when relaunched from the launcher
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            finish();
            return;
        }
        binding = ActivityIntroBinding.inflate(getLayoutInflater());
        setContentView(binding.root);

        // List order is page order, so index 1 is the second slide, where the ad is hidden.
        slides.add(new IntroItem(R.drawable.image_tuto1, getString(R.string.title_intro_1), getString(R.string.des1)));
        slides.add(new IntroItem(R.drawable.image_tuto2, getString(R.string.title_intro_2), getString(R.string.des2)));
        slides.add(new IntroItem(R.drawable.image_tuto3, getString(R.string.title_intro_3), getString(R.string.des3)));

        binding.viewPager.setAdapter(new IntroAdapter(slides, binding.viewPager));

        // --- Cấu hình ViewPager ---
        configurePager(binding.viewPager);

        // --- Gắn dots ---
        binding.dotsIndicator.attachTo(binding.viewPager);

        // --- Lắng nghe khi page thay đổi ---
        binding.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // INVISIBLE keeps the container's layout space on page 1, so the slide area does
                // not jump. Every other page selection starts a fresh ad load.
                if (position == 1) {
                    binding.nativeAdContainer.setVisibility(View.INVISIBLE);
                } else {
                    binding.nativeAdContainer.setVisibility(View.VISIBLE);
                    NativeAdHelper.loadNativeAd(IntroActivity.this, binding.nativeAdContainer, binding.nativeAdLayout, binding.includeShimmer.shimmerContainer, true, getString(R.string.native_id_intro));

                }
                // The position is appended without a separator, giving names such as
                // "on_page_selected2".
                EventLogger.logEvent("on_page_selected" + position);

            }
        });

        // Not the first open: jump straight to the last slide.
        if (!AppPreferences.INSTANCE.isFirstOpen(this)) {
            // The false argument skips the scroll animation, so returning users land directly on
            // the final slide.
            binding.viewPager.setCurrentItem(slides.size() - 1, false);
        }

        binding.btnNext.setVisibility(View.INVISIBLE);
        // Handler() binds to the looper of the calling thread, here the main thread, and the delay
        // is in milliseconds. The button stays invisible until then.
        new Handler().postDelayed(this::scheduleShowSkipButton, RemoteConfigValues.getIntroNextButtonDelay());
        binding.btnNext.setOnClickListener(this::onNextClicked);

        NativeAdHelper.loadNativeAd(IntroActivity.this, binding.nativeAdContainer, binding.nativeAdLayout, binding.includeShimmer.shimmerContainer, true, getString(R.string.native_id_intro));

        EventLogger.logEvent("on_screen_intro");
    }


    public void replaceFragment(Fragment fragment, int layout) {
        // The fragment's class name becomes the back-stack entry's name.
        String fragmentTag = fragment.getClass().getName();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.replace(layout, fragment);
        fragmentTransaction.addToBackStack(fragmentTag);
        fragmentTransaction.commit();
    }


    public void showFragment(Fragment fragment) {
        replaceFragment(fragment, R.id.my_fragment);
    }

    public final void openNextScreen() {
        // Must be read before setFirstOpen(false) below; otherwise every call would take the
        // MainActivity path.
        if (AppPreferences.INSTANCE.isFirstOpen(this)) {
            showFragment(new SetupFragment());
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, this one
            // included, before MainActivity starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        }
        AppUtils.onIntroFinished(this);
        AppPreferences.INSTANCE.setFirstOpen(this, false);
    }

    private void showSkipButton() {
        binding.btnNext.setVisibility(View.VISIBLE);
    }

    private void scheduleShowSkipButton() {
        runOnUiThread(this::showSkipButton);
    }

    /**
     * Does not call super, so the back key neither finishes this activity nor pops the
     * SetupFragment back-stack entry.
     */
    @Override
    public void onBackPressed() {
        // Không cho phép người dùng bấm back để thoát khỏi màn Intro
    }

    /**
     * Prefers the context received before locale wrapping and falls back to the activity itself.
     */
    public Context getActiveContext() {
        return baseContext != null ? baseContext : this;
    }
}
