// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad's image or video.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/**
 * Unlike the SDK's MediaContent interface, which lets the main image be set, this stub class fixes
 * every value at construction.
 */
public class MediaContent {
    private final Drawable mainImage;
    private final boolean hasVideo;
    private final float duration;
    private final float aspectRatio;
    private final VideoController videoController;

    public MediaContent(Drawable mainImage, boolean hasVideo, float duration, float aspectRatio) {
        this.mainImage = mainImage;
        this.hasVideo = hasVideo;
        this.duration = duration;
        this.aspectRatio = aspectRatio;
        this.videoController = new VideoController(Math.round(duration * 1000f));
    }

    public Drawable getMainImage() {
        return mainImage;
    }

    public boolean hasVideoContent() {
        return hasVideo;
    }

    public float getDuration() {
        return duration;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
