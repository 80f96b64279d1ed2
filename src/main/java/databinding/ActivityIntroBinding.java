/*
 * Holds the intro screen's views. inflate() builds the layout with no parent, and the private
 * constructor then looks up each view by id once so the activity can use them as fields. The
 * caller still has to set root as the content view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.soltara.security.applock.R;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

/**
 * The intro screen's views (R.layout.activity_intro).
 */
public class ActivityIntroBinding {
    public final View root;
    public final ViewPager2 viewPager;
    public final DotsIndicator dotsIndicator;
    public final Button btnNext;
    public final FrameLayout nativeAdContainer;
    public final FrameLayout nativeAdLayout;
    public final ShimmerBinding includeShimmer;

    private ActivityIntroBinding(View root) {
        this.root = root;
        viewPager = root.findViewById(R.id.view_pager);
        dotsIndicator = root.findViewById(R.id.dots_indicator);
        btnNext = root.findViewById(R.id.btn_next);
        nativeAdContainer = root.findViewById(R.id.native_ad_container);
        nativeAdLayout = root.findViewById(R.id.native_ad_layout);
        // The shimmer lookup searches the whole intro tree, since an included layout's views join
        // the including one, so shimmer_container must be unique there.
        includeShimmer = new ShimmerBinding(root);
    }

    public static ActivityIntroBinding inflate(LayoutInflater inflater) {
        // With a null parent, the layout_ attributes on the layout's root are not applied until
        // the root is attached to a parent.
        return new ActivityIntroBinding(inflater.inflate(R.layout.activity_intro, null, false));
    }

    /** The included loading placeholder of the ad slot (R.layout.layout_shimmer). */
    public static class ShimmerBinding {
        public final View shimmerContainer;

        ShimmerBinding(View root) {
            shimmerContainer = root.findViewById(R.id.shimmer_container);
        }
    }
}
