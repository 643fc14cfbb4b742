// Stand-in for the Google Mobile Ads SDK, which no registry here serves: one served native ad, made
// from its fields in the stand-in network's ads.properties. A left-out text is null, a left-out icon
// is no icon, and colours become solid drawables (a darker one for a video's placeholder).
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Properties;
import java.util.UUID;

/**
 * Concrete and built from properties, unlike the SDK's abstract NativeAd, which only an AdLoader
 * hands out.
 */
public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    private final String headline;
    private final String body;
    private final String advertiser;
    private final String callToAction;
    private final Image icon;
    private final MediaContent mediaContent;
    private final AdValue value;
    private final ResponseInfo responseInfo;
    private final AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private boolean impressionRecorded;
    private boolean destroyed;

    public NativeAd(Properties ads, String adUnitId, AdListener adListener) {
        String key = adUnitId + ".";
        headline = ads.getProperty(key + "headline");
        body = ads.getProperty(key + "body");
        advertiser = ads.getProperty(key + "advertiser");
        callToAction = ads.getProperty(key + "callToAction");
        String iconColor = ads.getProperty(key + "icon");
        icon = iconColor == null ? null : new Image(new ColorDrawable(Color.parseColor(iconColor)));
        String imageColor = ads.getProperty(key + "image");
        String video = ads.getProperty(key + "video");
        Drawable placeholder = null;
        if (imageColor != null) {
            int color = Color.parseColor(imageColor);
            placeholder = new ColorDrawable(video == null ? color : (color & 0xFF000000) | ((color >> 1) & 0x7F7F7F));
        }
        mediaContent = new MediaContent(
                placeholder,
                video != null,
                video == null ? 0f : Float.parseFloat(video),
                Float.parseFloat(ads.getProperty(key + "aspectRatio", "0")));
        String valueMicros = ads.getProperty(key + "valueMicros");
        value = valueMicros == null ? null : new AdValue(
                Long.parseLong(valueMicros),
                ads.getProperty(key + "currency"),
                Integer.parseInt(ads.getProperty(key + "precision", "0")));
        String source = ads.getProperty(key + "source");
        responseInfo = new ResponseInfo(
                UUID.randomUUID().toString(),
                source == null ? null : new AdapterResponseInfo(source));
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void destroy() {
        destroyed = true;
        mediaContent.getVideoController().setVideoLifecycleCallbacks(null);
        mediaContent.getVideoController().pause();
    }

    /** The first registration of a live ad counts its impression, then what it earned. */
    void register() {
        if (destroyed) {
            return;
        }
        if (!impressionRecorded) {
            impressionRecorded = true;
            adListener.onAdImpression();
            if (value != null && onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(value);
            }
        }
        if (mediaContent.hasVideoContent()) {
            mediaContent.getVideoController().start();
        }
    }

    void recordClick() {
        if (!destroyed) {
            adListener.onAdClicked();
        }
    }
}
