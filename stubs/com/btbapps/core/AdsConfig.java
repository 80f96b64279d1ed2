// Stand-in for the ad helper library com.btbapps.core's AdsConfig: holds the ad unit ids and
// timings the app sets, "initialises" the ads at once (nothing is fetched), and serves the remote
// config from the defaults file shipped with the app (res/xml/remote_config_defaults.xml).
package com.btbapps.core;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AdsConfig {
    private static final AdsConfig INSTANCE = new AdsConfig();
    private static final Map<String, String> remoteValues = new HashMap<>();

    /** String resource ids of the ad units. */
    public int bannerAdId;
    public int interstitialAdId;
    public int nativeAdId;
    public int appOpenAdId;
    public long adTimingFirst;
    public long adTimingSecond;
    public long adTimingThird;
    public boolean adOptionEnabled;

    public static AdsConfig getInstance() {
        return INSTANCE;
    }

    /** Reports the ads initialised, on the main thread. */
    public static void init(Context context, boolean testMode, String appId, boolean debug,
                            OnInitializationCompleteListener listener, String sdkKey) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    /** Reads the {@code <defaultsMap><entry><key/><value/></entry>} file, then runs onDone. */
    public static void initRemoteConfig(Context context, int xmlRes, Runnable onDone) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlRes)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    remoteValues.put(key, parser.getText().trim());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("AdsConfig", "remote config defaults unreadable", e);
        }
        onDone.run();
    }

    /** The remote config value under key, or null when there is none. */
    public static String getRemoteValue(String key) {
        return remoteValues.get(key);
    }
}
