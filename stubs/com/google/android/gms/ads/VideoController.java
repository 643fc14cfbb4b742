// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a video ad's player. It
// plays no picture; it keeps the position on the main looper's clock and reports each change.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class VideoController {
    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {}

        public void onVideoPlay() {}

        public void onVideoPause() {}

        public void onVideoEnd() {}

        public void onVideoMute(boolean isMuted) {}
    }

    private static final VideoLifecycleCallbacks NONE = new VideoLifecycleCallbacks() {};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::end;
    private VideoLifecycleCallbacks callbacks = NONE;
    private boolean muted;
    private long remainingMs;
    // -1 while the video is not playing.
    private long playingSinceMs = -1;

    VideoController(long durationMs) {
        remainingMs = durationMs;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks != null ? callbacks : NONE;
    }

    public void mute(boolean muted) {
        this.muted = muted;
        callbacks.onVideoMute(muted);
    }

    public boolean isMuted() {
        return muted;
    }

    /** The ad view starts the video when the ad is registered. */
    public void start() {
        // The SDK's VideoController has no start, only play, pause, stop and mute; here start just
        // runs the clock.
        run();
        callbacks.onVideoStart();
    }

    public void play() {
        run();
        callbacks.onVideoPlay();
    }

    public void pause() {
        if (playingSinceMs < 0) {
            return;
        }
        handler.removeCallbacks(end);
        remainingMs -= SystemClock.uptimeMillis() - playingSinceMs;
        playingSinceMs = -1;
        callbacks.onVideoPause();
    }

    private void run() {
        if (playingSinceMs < 0) {
            playingSinceMs = SystemClock.uptimeMillis();
            handler.postDelayed(end, Math.max(0L, remainingMs));
        }
    }

    private void end() {
        playingSinceMs = -1;
        remainingMs = 0;
        callbacks.onVideoEnd();
    }
}
