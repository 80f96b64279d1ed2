package utils;

import com.btbapps.core.AdsConfig;

/**
 * The remote config values the screens read, by key; 0 or false when the config has none.
 */
public class RemoteConfigValues {
    public static long getAdTimingFirst() {
        return getLong("ad_timing_first");
    }

    public static long getAdTimingSecond() {
        return getLong("ad_timing_second");
    }

    public static long getAdTimingThird() {
        return getLong("ad_timing_third");
    }

    public static boolean isAdOptionEnabled() {
        return Boolean.parseBoolean(AdsConfig.getRemoteValue("ad_option_enabled"));
    }

    public static boolean shouldSkipSplashAd() {
        return Boolean.parseBoolean(AdsConfig.getRemoteValue("skip_splash_ad"));
    }

    /** Milliseconds before the intro shows its Next button. */
    public static long getIntroNextButtonDelay() {
        return getLong("intro_next_button_delay");
    }

    private static long getLong(String key) {
        String value = AdsConfig.getRemoteValue(key);
        return value == null ? 0 : Long.parseLong(value);
    }
}
