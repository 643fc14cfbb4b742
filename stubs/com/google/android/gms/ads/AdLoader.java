// Stand-in for the Google Mobile Ads SDK and its ad network, which can't be had here. Its network
// serves the ads listed in ads.properties (keys "<ad unit id>.<field>"), read at each load, and
// answers later on the main looper, never inside the call.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener onLoaded;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        onLoaded = builder.onLoaded;
        adListener = builder.adListener;
    }

    /**
     * The request is ignored and no network is reached, unlike the SDK.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(this::serve);
    }

    private void serve() {
        Properties ads = new Properties();
        try (InputStream in = AdLoader.class.getResourceAsStream("/ads.properties")) {
            if (in != null) {
                ads.load(in);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        if (adUnitId == null || !adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
            adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid request: malformed ad unit id " + adUnitId));
        } else if (ads.stringPropertyNames().stream().noneMatch(key -> key.startsWith(adUnitId + "."))) {
            adListener.onAdFailedToLoad(new LoadAdError(3, "No fill: no ad for " + adUnitId));
        } else {
            onLoaded.onNativeAdLoaded(new NativeAd(ads, adUnitId, adListener));
        }
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onLoaded;
        private AdListener adListener = new AdListener() {};

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onLoaded) {
            this.onLoaded = onLoaded;
            return this;
        }

        /**
         * The options are dropped here, unlike the SDK, which applies them to the loaded ad.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
