// Stand-in for Google Mobile Ads' (AdMob) InitializationStatus: handed to the init callback.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
