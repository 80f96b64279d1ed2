/*
 * Inflates the splash layout with no parent and keeps its root and the ad notice view, found once
 * by id, for the splash screen to use.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.soltara.security.applock.R;

/**
 * The splash screen's views (R.layout.activity_splash).
 */
public class ActivitySplashBinding {
    public final View root;
    public final View adNotice;

    private ActivitySplashBinding(View root) {
        this.root = root;
        adNotice = root.findViewById(R.id.ad_notice);
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return new ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false));
    }
}
