// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad's events.
package com.google.android.gms.ads;

/**
 * Only three events; the SDK's AdListener also has onAdLoaded, onAdOpened and onAdClosed.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdImpression() {}

    public void onAdClicked() {}
}
