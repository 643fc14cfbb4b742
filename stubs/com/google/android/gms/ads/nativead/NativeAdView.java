// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the view that an ad is
// registered with. Registering shows its media, counts its impression, starts its video and makes
// the call-to-action view report clicks.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private MediaView mediaView;
    private View callToActionView;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    /**
     * These are empty, unlike the SDK, which keeps them as asset views.
     */
    public void setIconView(View view) {}

    public void setHeadlineView(View view) {}

    public void setAdvertiserView(View view) {}

    public void setBodyView(View view) {}

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    /**
     * Only the call-to-action view reports clicks here.
     */
    public void setNativeAd(NativeAd nativeAd) {
        if (mediaView != null) {
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }
        if (callToActionView != null) {
            callToActionView.setOnClickListener(v -> nativeAd.recordClick());
        }
        nativeAd.register();
    }
}
