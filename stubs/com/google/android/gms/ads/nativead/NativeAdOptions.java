// Stand-in for the Google Mobile Ads SDK, which no registry here serves: native ad options, which
// the stand-in's network takes and does not use.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int NATIVE_MEDIA_ASPECT_RATIO_ANY = 1;

    public static class Builder {
        /**
         * Ignores the placement, unlike the SDK, which stores it.
         */
        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public Builder setMediaAspectRatio(int aspectRatio) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
