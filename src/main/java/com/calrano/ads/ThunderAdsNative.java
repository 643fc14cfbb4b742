/*
 * Loads Google Mobile Ads native ads for a Unity caller and shows one as an overlay panel window
 * above the Unity activity, reporting each event through UnityPlayer.UnitySendMessage. Loads land
 * in static slots; a show call moves the ad into a showing field, builds a NativeAdView tree, adds
 * it through the activity's WindowManager and starts the next load at once. The close button stays
 * inert until a countdown finishes, whether that countdown was requested before or after the show.
 * Closing or hiding removes the window, destroys the shown ads and loads again. Failed loads back
 * off through loadHandler and a shared cooldown timestamp. Video stays paused until
 * releasePlayback.
 */
package com.calrano.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.unity3d.player.UnityPlayer;

/**
 * Static-only holder: all state is class-wide, so at most one overlay exists at a time, which each
 * show path enforces through its overlayRoot check.
 */
public final class ThunderAdsNative {
    private static final String TAG = "ThunderAdsNative";

    /**
     * Used only when USE_GOOGLE_TEST_AD_UNIT is true, through resolveAdUnitId.
     */
    private static final String GOOGLE_TEST_NATIVE_AD_UNIT =
        "ca-app-pub-3940256099942544/2247696110";
    private static final boolean USE_GOOGLE_TEST_AD_UNIT = false;
    /**
     * Long-side to short-side ratio below which showHalf treats the screen as near-square;
     * 1280x1024 gives 1.25, which is under 1.3, so the popup shrinks.
     */
    private static final float SQUARE_SCREEN_ASPECT_THRESHOLD = 1.3f;
    /**
     * Share of the short side used as the popup edge on near-square screens; 1024 * 0.70 = 716.8,
     * which rounds to 717 px.
     */
    private static final float HALF_SQUARE_SHRINK_FRACTION = 0.70f;
    private static final long SECONDARY_LOAD_DELAY_MS = 3000L;
    // Second native ad slot for fullscreen; kept disabled.
    private static final boolean ENABLE_SECONDARY_SLOT = false;

    /**
     * Last non-empty id passed to ensureLoaded; loadInternal does nothing while this is null or
     * empty.
     */
    private static String adUnitId;
    /**
     * Unity GameObject that receives callbacks; while it is null or empty, every message is
     * dropped. The show methods overwrite it as given, unlike setUnityReceiver.
     */
    private static String unityReceiver;
    /**
     * Loaded but not yet shown primary ad. It is volatile because the public readiness checks read
     * it on the calling thread while UI-thread code writes it.
     */
    private static volatile NativeAd loadedAd;
    /**
     * True while a primary request is in flight; loadInternal starts nothing while this or
     * loadingSecondary is set.
     */
    private static volatile boolean loading;
    private static volatile NativeAd loadedAdSecondary;
    private static volatile boolean loadingSecondary;
    /**
     * Ad bound into the current overlay; the overlay owns it, and removeOverlay destroys it.
     */
    private static volatile NativeAd showingAd;
    private static volatile NativeAd showingAdSecondary;
    /**
     * elapsedRealtime instant before which loadInternal defers instead of requesting; a failure
     * sets it and a success resets it to 0.
     */
    private static long nextLoadAllowedAtMs;
    /**
     * Consecutive primary failures, fed to getRetryDelayMs and reset to 0 on a successful load.
     */
    private static int loadRetryAttempt;
    private static int loadRetryAttemptSecondary;
    /**
     * Whether a video view built for the current overlay has already been considered for the
     * unmuted track; reset on each show.
     */
    private static boolean videoAudioAssigned;
    /**
     * Set by releasePlayback; while it is false, the video callbacks pause any playback as soon as
     * it starts.
     */
    private static volatile boolean playbackReleased;

    /**
     * Drives the ring from 1 to 0; beginCloseCountdown and removeOverlay cancel it.
     */
    private static ValueAnimator closeCountdownAnimator;

    /**
     * Label inside the current close button; its parent is that button, and null means no close
     * button exists, which beginCloseCountdown checks.
     */
    private static TextView closeIcon;

    private static CountdownRingView closeRing;

    private static final Handler closeHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one pending retryLoad, because both scheduleLoad and ensureLoaded clear its
     * queue before posting.
     */
    private static final Handler loadHandler = new Handler(Looper.getMainLooper());

    /**
     * Countdown requested before an overlay was ready, or -1 for none; each show path starts it
     * after adding the window, and beginCloseCountdown consumes it.
     */
    private static int pendingCountdownSeconds = -1;

    /**
     * Gate read by the close button's click listener; only finishCloseCountdown sets it to true.
     */
    private static boolean closeEnabled;

    /**
     * Non-null exactly while an overlay window is shown. It blocks a second show and tells
     * deferred binding tasks to give up.
     */
    private static volatile FrameLayout overlayRoot;

    /**
     * Video controllers of the current overlay in build order; releasePlayback walks them and each
     * show or removal clears them.
     */
    private static final java.util.List<VideoController> videoControllers =
            new java.util.ArrayList<>();

    private ThunderAdsNative() {}

    /**
     * A null or empty name is ignored, keeping the earlier receiver.
     */
    public static void setUnityReceiver(String receiver) {
        if (receiver != null && receiver.length() > 0) {
            unityReceiver = receiver;
        }
    }

    /**
     * The id is stored even when no activity exists, so a later call or retry can use it. The
     * pending retry is dropped first, but loadInternal still honours the cooldown by posting a new
     * one.
     */
    public static void ensureLoaded(String androidAdUnitId) {
        String resolvedAdUnitId = resolveAdUnitId(androidAdUnitId);
        if (resolvedAdUnitId != null && resolvedAdUnitId.length() > 0) {
            adUnitId = resolvedAdUnitId;
        }

        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            loadHandler.removeCallbacksAndMessages(null);
            loadInternal(activity);
        });
    }

    /**
     * True when either slot holds an ad and nothing is shown. showHalf and showInRect need the
     * primary slot, so a secondary-only state passes here but fails those calls.
     */
    public static boolean isReady() {
        return (loadedAd != null || loadedAdSecondary != null) && overlayRoot == null;
    }

    /**
     * Diagnostic snapshot; cooldownMs clamps a past deadline to 0.
     */
    public static String getStatus() {
        long waitMs = Math.max(0L, nextLoadAllowedAtMs - SystemClock.elapsedRealtime());
        return "primary=" + (loadedAd != null)
                + ", secondary=" + (loadedAdSecondary != null)
                + ", loadingPrimary=" + loading
                + ", loadingSecondary=" + loadingSecondary
                + ", showing=" + (showingAd != null || showingAdSecondary != null)
                + ", overlay=" + (overlayRoot != null)
                + ", primaryAttempt=" + loadRetryAttempt
                + ", secondaryAttempt=" + loadRetryAttemptSecondary
                + ", cooldownMs=" + waitMs
                + ", hasUnitId=" + (adUnitId != null && adUnitId.length() > 0);
    }

    /**
     * True only means the preconditions held at call time. The show itself runs later on the UI
     * thread and checks them again, so OnAndroidNativeShown is the confirmation.
     */
    public static boolean showFullscreen(String receiver, String payload) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || (loadedAd == null && loadedAdSecondary == null) || overlayRoot != null) {
            return false;
        }

        unityReceiver = receiver;
        activity.runOnUiThread(() -> showFullscreenInternal(activity, payload));
        return true;
    }

    /**
     * position is one of top, left, right or center in any case; null or any other value places
     * the popup at the bottom.
     */
    public static boolean showHalf(String receiver, String position, String payload) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || loadedAd == null || overlayRoot != null) {
            return false;
        }

        unityReceiver = receiver;
        activity.runOnUiThread(() -> showHalfInternal(activity, position, payload));
        return true;
    }

    /**
     * x and y are pixel offsets from the window's top-left; width and height are clamped to at
     * least 1 px.
     */
    public static boolean showInRect(String receiver, int x, int y, int width, int height, String payload) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || loadedAd == null || overlayRoot != null) {
            return false;
        }

        unityReceiver = receiver;
        activity.runOnUiThread(() -> showInRectInternal(activity, x, y, width, height, payload));
        return true;
    }

    /**
     * Same teardown as the close button, including destroying the ads and reloading, but no
     * OnAndroidNativeClosed message is sent.
     */
    public static void hide() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> removeOverlay(activity, false));
    }

    /**
     * Stored before any activity check, so a request made with no overlay is kept for the next
     * show. If an overlay is up, the UI-thread call starts it now and clears the pending value. A
     * negative count acts as 0, which enables closing at once.
     */
    public static void startCloseCountdown(int seconds) {
        pendingCountdownSeconds = Math.max(0, seconds);
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> beginCloseCountdown(seconds));
        }
    }

    public static void releasePlayback() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            // Once Unity releases playback, every controller resumes; only the
            // first one plays with sound, the rest stay muted.
            playbackReleased = true;
            // Walks a copy of the shared list rather than the list itself.
            java.util.List<VideoController> controllers = new java.util.ArrayList<>(videoControllers);
            boolean assignAudio = false;
            for (VideoController controller : controllers) {
                if (controller == null) {
                    continue;
                }
                // The first non-null controller gets mute(false) and every later one mute(true),
                // so only one video plays with sound.
                controller.mute(assignAudio);
                try {
                    controller.play();
                } catch (Exception ex) {
                    Log.w(TAG, "Could not explicitly resume native video", ex);
                }
                assignAudio = true;
            }
        });
    }

    /**
     * One request at a time across both slots. During the cooldown it reschedules itself for the
     * remaining time, and it requests only when the primary slot is empty, which is what refills
     * the slot after a show.
     */
    private static void loadInternal(Activity activity) {
        if (adUnitId == null || adUnitId.length() == 0 || loading || loadingSecondary) {
            return;
        }

        // For example, a failure at 100000 ms with a 20000 ms delay sets the deadline to 120000; a
        // call at 105000 gets waitMs 15000 and posts a retry for then.
        long waitMs = nextLoadAllowedAtMs - SystemClock.elapsedRealtime();
        if (waitMs > 0) {
            scheduleLoad(waitMs);
            return;
        }

        if (loadedAd == null) {
            loadSlot(activity, false);
        }
    }

    /**
     * The in-flight flag is set before the request is built, so a loadInternal call meanwhile
     * returns early; both the success and the failure callback clear it.
     */
    private static void loadSlot(Activity activity, boolean secondary) {
        if (secondary) {
            loadingSecondary = true;
        } else {
            loading = true;
        }
        // Puts the AdChoices marker top-left, opposite the close buttons, which every show path
        // places top-end.
        NativeAdOptions options = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY)
                .build();

        new AdLoader.Builder(activity, adUnitId)
                .forNativeAd(nativeAd -> {
                    // A fresh ad replaces any ad already held in that slot, destroying the old
                    // one, and the slot's failure count starts over.
                    if (secondary) {
                        loadingSecondary = false;
                        if (loadedAdSecondary != null) {
                            loadedAdSecondary.destroy();
                        }
                        loadedAdSecondary = nativeAd;
                        loadRetryAttemptSecondary = 0;
                    } else {
                        loading = false;
                        if (loadedAd != null) {
                            loadedAd.destroy();
                        }
                        loadedAd = nativeAd;
                        loadRetryAttempt = 0;
                    }
                    String slotName = secondary ? "secondary" : "primary";
                    // Reports revenue from before a show with format "unknown"; each show path
                    // calls bindPaidListenerForShow again with its own format and payload.
                    registerPaidListener(nativeAd, slotName);
                    String responseId = nativeAd.getResponseInfo() != null
                            ? nativeAd.getResponseInfo().getResponseId()
                            : "";
                    Log.d(TAG, "Native slot loaded: " + slotName
                            + " | object=" + System.identityHashCode(nativeAd)
                            + " | responseId=" + responseId);
                    sendUnityMessage("OnAndroidNativeLoaded", slotName);
                    // A success lifts any cooldown left by earlier failures.
                    nextLoadAllowedAtMs = 0;
                })
                .withNativeAdOptions(options)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        if (secondary) {
                            loadingSecondary = false;
                        } else {
                            loading = false;
                        }
                        // The count is incremented before use, so the first failure is attempt 1
                        // and waits 10000 ms.
                        int attempt;
                        if (secondary) {
                            loadRetryAttemptSecondary += 1;
                            attempt = loadRetryAttemptSecondary;
                        } else {
                            loadRetryAttempt += 1;
                            attempt = loadRetryAttempt;
                        }
                        long delay = getRetryDelayMs(attempt);
                        String slotName = secondary ? "secondary" : "primary";
                        Log.e(TAG, "Native failed | slot=" + slotName
                                + " | attempt=" + attempt
                                + " | retryInMs=" + delay
                                + " | code=" + error.getCode()
                                + " | domain=" + error.getDomain()
                                + " | message=" + error.getMessage()
                                + " | responseInfo=" + error.getResponseInfo());
                        // Unity gets slot|attempt|delay|code|domain|message, in that order.
                        sendUnityMessage(
                                "OnAndroidNativeLoadFailed",
                                slotName + "|" + attempt + "|" + delay
                                        + "|" + error.getCode()
                                        + "|" + error.getDomain()
                                        + "|" + error.getMessage());
                        // The deadline and the posted retry use the same delay, so the retry
                        // arrives when the cooldown has just run out.
                        nextLoadAllowedAtMs = SystemClock.elapsedRealtime() + delay;
                        scheduleLoad(delay);
                    }

                    @Override
                    public void onAdImpression() {
                        Log.d(TAG, "Native impression: " + (secondary ? "secondary" : "primary"));
                    }

                    @Override
                    public void onAdClicked() {
                        Log.d(TAG, "Native clicked: " + (secondary ? "secondary" : "primary"));
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /**
     * attempt is clamped to 1..4, giving exponent 0..3. Attempt 1 gives 10000 ms, 2 gives 20000,
     * and 3 gives 40000. Attempt 4 or higher gives 80000, which the cap cuts to 60000, and 0 or
     * below is treated as 1.
     */
    private static long getRetryDelayMs(int attempt) {
        // 10s, 20s, 40s, then 60s max.
        int exponent = Math.max(1, Math.min(attempt, 4)) - 1;
        return Math.min(60_000L, (1L << exponent) * 10_000L);
    }

    /**
     * Replaces any pending retry with this one; a delay of 0 or less becomes 1 ms.
     */
    private static void scheduleLoad(long delayMs) {
        loadHandler.removeCallbacksAndMessages(null);
        loadHandler.postDelayed(ThunderAdsNative::retryLoad, Math.max(1L, delayMs));
    }

    /**
     * If no activity exists when the retry fires, the retry is dropped and none is rescheduled
     * until ensureLoaded or an overlay removal calls loadInternal again.
     */
    private static void retryLoad() {
        Activity retryActivity = UnityPlayer.currentActivity;
        if (retryActivity == null) {
            return;
        }

        retryActivity.runOnUiThread(() -> loadInternal(retryActivity));
    }

    private static void registerPaidListener(NativeAd nativeAd, String slot) {
        bindPaidListenerForShow(nativeAd, slot, "unknown", "");
    }

    /**
     * Sets the listener that forwards each paid event to Unity tagged with slot, format and
     * payload. A null ad is skipped, which the fullscreen path relies on when there is no
     * secondary ad.
     */
    private static void bindPaidListenerForShow(
            NativeAd nativeAd,
            String slot,
            String format,
            String payload) {
        if (nativeAd == null) {
            return;
        }

        nativeAd.setOnPaidEventListener(value -> {
            // The receiver is read when the event fires, not when the listener is bound.
            if (unityReceiver == null || unityReceiver.length() <= 0) {
                return;
            }

            String responseId = "";
            // Source name used when the response has no loaded-adapter name; failures reading the
            // metadata only leave these defaults.
            String adSourceName = "AdMob";
            try {
                if (nativeAd.getResponseInfo() != null) {
                    responseId = nativeAd.getResponseInfo().getResponseId();
                    if (nativeAd.getResponseInfo().getLoadedAdapterResponseInfo() != null
                            && nativeAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName() != null) {
                        adSourceName = nativeAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
                    }
                }
            } catch (Exception ex) {
                Log.w(TAG, "Could not read native response metadata", ex);
            }

            // Fields are valueMicros|currency|responseId|precision|adSource|slot|format|payload.
            // The string fields pass through safePayloadValue, so a "|" inside them cannot shift
            // the fields Unity splits on.
            String data = value.getValueMicros()
                + "|" + value.getCurrencyCode()
                + "|" + safePayloadValue(responseId)
                + "|" + value.getPrecisionType()
                + "|" + safePayloadValue(adSourceName)
                + "|" + safePayloadValue(slot)
                + "|" + safePayloadValue(format)
                + "|" + safePayloadValue(payload);
            UnityPlayer.UnitySendMessage(unityReceiver, "OnAndroidNativePaid", data);
        });
    }

    /**
     * Maps null to "" and every "|" to "/"; "a|b" becomes "a/b".
     */
    private static String safePayloadValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("|", "/");
    }

    private static void sendUnityMessage(String method, String data) {
        if (unityReceiver != null && unityReceiver.length() > 0) {
            UnityPlayer.UnitySendMessage(unityReceiver, method, data);
        }
    }

    /**
     * Shows the primary ad full-window, or both slots split evenly when a distinct secondary ad is
     * present.
     */
    private static void showFullscreenInternal(Activity activity, String payload) {
        if ((loadedAd == null && loadedAdSecondary == null) || overlayRoot != null) {
            return;
        }

        Window currentWindow = activity.getWindow();
        // Hardware-accelerate the activity window and let it draw edge to edge.
        currentWindow.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        enableEdgeToEdge(currentWindow);

        // If only the secondary slot holds an ad, it is promoted so that showingAd is never null
        // below.
        if (loadedAd == null) {
            loadedAd = loadedAdSecondary;
            loadedAdSecondary = null;
        }

        showingAd = loadedAd;
        loadedAd = null;
        showingAdSecondary = loadedAdSecondary;
        loadedAdSecondary = null;
        // Binding one NativeAd into two views would split a single ad, so the duplicate is
        // discarded.
        if (showingAdSecondary == showingAd) {
            Log.e(TAG, "Secondary slot referenced the primary NativeAd; dropping duplicate slot.");
            showingAdSecondary = null;
        }
        bindPaidListenerForShow(showingAd, "primary", "fullscreen", payload);
        bindPaidListenerForShow(showingAdSecondary, "secondary", "fullscreen", payload);
        // Starts refilling the slot now cleared while the overlay is on screen.
        loadInternal(activity);

        // Reset before any view is built, because buildNativeAdView reads playbackReleased and
        // videoAudioAssigned and appends to videoControllers.
        videoAudioAssigned = false;
        playbackReleased = false;
        videoControllers.clear();

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        root.setFitsSystemWindows(false);
        // Set before the ad views are built, because their deferred binding aborts when
        // overlayRoot is null.
        overlayRoot = root;

        if (showingAdSecondary == null) {
            NativeAdView adView = buildNativeAdView(activity, showingAd, 0L);
            root.addView(adView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // A portrait screen stacks the two ads vertically, and a landscape one sets them side
            // by side; weight 1 on both with a 0 size along the split axis gives each one half.
            boolean portrait = metrics.heightPixels >= metrics.widthPixels;
            LinearLayout split = new LinearLayout(activity);
            split.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams first = portrait
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            split.addView(buildNativeAdView(activity, showingAd, 0L), first);
            LinearLayout.LayoutParams second = portrait
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // The second ad is bound 250 ms after the first rather than in the same frame.
            split.addView(buildNativeAdView(activity, showingAdSecondary, 250L), second);
            root.addView(split, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // A 34 dp close button inset 20 dp from the top-end corner, added last so it draws above
        // the ad views.
        View closeButton = buildCloseButton(activity, dp(activity, 34));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(activity, 34), dp(activity, 34));
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.topMargin = dp(activity, 20);
        closeParams.rightMargin = dp(activity, 20);
        root.addView(closeButton, closeParams);

        // Show the overlay as a panel window attached to the activity's window.
        addOverlayWindow(activity, root,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.START);
        // Applies a countdown requested before the overlay existed; beginCloseCountdown needs
        // closeIcon and overlayRoot, which are both set by now.
        if (pendingCountdownSeconds >= 0) {
            beginCloseCountdown(pendingCountdownSeconds);
        }
        // Unity learns how many ads are on screen, "1" or "2".
        sendUnityMessage("OnAndroidNativeShown", showingAdSecondary == null ? "1" : "2");
    }

    /**
     * Shows the primary ad in a square popup pinned to one screen edge or the centre.
     */
    private static void showHalfInternal(Activity activity, String position, String payload) {
        if (loadedAd == null || overlayRoot != null) {
            return;
        }

        showingAd = loadedAd;
        loadedAd = null;
        bindPaidListenerForShow(showingAd, "primary", "half", payload);
        loadInternal(activity);

        videoAudioAssigned = false;
        playbackReleased = false;
        videoControllers.clear();

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int shortSide = Math.min(screenWidth, screenHeight);
        int longSide = Math.max(screenWidth, screenHeight);
        // A 1080x2400 screen gives a ratio of 2.22, which is not below the threshold, so the popup
        // is 1080 px square.
        int popupSize = shortSide;

        if (longSide / (float) shortSide < SQUARE_SCREEN_ASPECT_THRESHOLD) {
            popupSize = Math.round(shortSide * HALF_SQUARE_SHRINK_FRACTION);
        }

        int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        switch (position == null ? "bottom" : position.toLowerCase()) {
            case "top":
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case "left":
                gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                break;
            case "right":
                gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                break;
            case "center":
                gravity = Gravity.CENTER;
                break;
        }

        // The window, not the root, sets the popup size; the root and ad view fill it.
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        overlayRoot = root;
        root.addView(buildNativeAdView(activity, showingAd, 0L),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Smaller popups get a 26 dp close button inset only 6 dp.
        int closeSize = dp(activity, 26);
        View closeButton = buildCloseButton(activity, closeSize);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize, closeSize);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.topMargin = dp(activity, 6);
        closeParams.rightMargin = dp(activity, 6);
        root.addView(closeButton, closeParams);

        // The window is popupSize square, with the gravity chosen above.
        addOverlayWindow(activity, root, popupSize, popupSize, gravity);
        if (pendingCountdownSeconds >= 0) {
            beginCloseCountdown(pendingCountdownSeconds);
        }
        sendUnityMessage("OnAndroidNativeShown", "1");
    }

    /**
     * Shows the primary ad in a caller-given pixel rectangle, otherwise set up like the half
     * popup.
     */
    private static void showInRectInternal(Activity activity, int x, int y, int width, int height, String payload) {
        if (loadedAd == null || overlayRoot != null) {
            return;
        }

        showingAd = loadedAd;
        loadedAd = null;
        bindPaidListenerForShow(showingAd, "primary", "rect", payload);
        loadInternal(activity);

        videoAudioAssigned = false;
        playbackReleased = false;
        videoControllers.clear();

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        overlayRoot = root;
        root.addView(buildNativeAdView(activity, showingAd, 0L),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int closeSize = dp(activity, 26);
        View closeButton = buildCloseButton(activity, closeSize);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize, closeSize);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.topMargin = dp(activity, 6);
        closeParams.rightMargin = dp(activity, 6);
        root.addView(closeButton, closeParams);

        // Top-start gravity makes x and y offsets from the top-left corner.
        addOverlayWindow(
                activity,
                root,
                Math.max(1, width),
                Math.max(1, height),
                Gravity.TOP | Gravity.START,
                x,
                y);
        if (pendingCountdownSeconds >= 0) {
            beginCloseCountdown(pendingCountdownSeconds);
        }
        sendUnityMessage("OnAndroidNativeShown", "1");
    }

    /**
     * Adding and removing go through the same activity WindowManager, which removeViewImmediate
     * needs to find the view.
     */
    private static WindowManager overlayWindowManager(Activity activity) {
        return activity.getWindowManager();
    }

    /**
     * Variant with no offset, for the full-screen and gravity-placed popups.
     */
    @SuppressWarnings("deprecation")
    private static void addOverlayWindow(
            Activity activity,
            View overlay,
            int width,
            int height,
            int gravity) {
        addOverlayWindow(activity, overlay, width, height, gravity, 0, 0);
    }

    /**
     * A panel window needs the token of the activity's decor view, so that view must already be
     * attached or the add fails. Not-focusable leaves key input with the activity, not-touch-modal
     * lets touches outside the window's bounds reach the Unity view, and translucent format allows
     * transparent pixels.
     */
    @SuppressWarnings("deprecation")
    private static void addOverlayWindow(
            Activity activity,
            View overlay,
            int width,
            int height,
            int gravity,
            int x,
            int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.token = activity.getWindow().getDecorView().getWindowToken();
        params.width = width;
        params.height = height;
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        params.format = PixelFormat.TRANSLUCENT;
        // Display cutout mode exists from API 28; older devices keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = displayCutoutMode();
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        overlayWindowManager(activity).addView(overlay, params);
    }

    /**
     * Builds the ad layout: media on top taking leftover height, a row with the icon, headline,
     * advertiser and "Ad" badge, then the body and a 58 dp call-to-action button. Each asset view
     * is registered on the NativeAdView before setNativeAd, which runs mediaPrepareDelayMs later.
     */
    private static NativeAdView buildNativeAdView(Activity activity, NativeAd nativeAd, long mediaPrepareDelayMs) {
        NativeAdView adView = new NativeAdView(activity);
        adView.setBackgroundColor(Color.WHITE);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));
        adView.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        MediaView mediaView = new MediaView(activity);
        mediaView.setBackgroundColor(Color.WHITE);
        container.addView(mediaView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));
        adView.setMediaView(mediaView);
        // CENTER_CROP fills the media view whatever the creative's aspect ratio.
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout textRow = new LinearLayout(activity);
        textRow.setOrientation(LinearLayout.HORIZONTAL);
        textRow.setGravity(Gravity.CENTER_VERTICAL);
        textRow.setPadding(0, dp(activity, 8), 0, dp(activity, 4));
        container.addView(textRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView iconView = new ImageView(activity);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        textRow.addView(iconView, new LinearLayout.LayoutParams(dp(activity, 64), dp(activity, 64)));
        adView.setIconView(iconView);
        // Optional assets that are missing are hidden so they take no space; the headline is
        // always shown.
        if (nativeAd.getIcon() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
        } else {
            iconView.setVisibility(View.GONE);
        }

        LinearLayout titleColumn = new LinearLayout(activity);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);
        titleParams.leftMargin = dp(activity, 10);
        textRow.addView(titleColumn, titleParams);

        TextView headline = text(activity, 20, Color.DKGRAY, Typeface.BOLD);
        headline.setText(nativeAd.getHeadline());
        titleColumn.addView(headline);
        adView.setHeadlineView(headline);

        TextView advertiser = text(activity, 14, Color.GRAY, Typeface.NORMAL);
        advertiser.setText(nativeAd.getAdvertiser());
        titleColumn.addView(advertiser);
        adView.setAdvertiserView(advertiser);
        if (nativeAd.getAdvertiser() == null) {
            advertiser.setVisibility(View.GONE);
        }

        // Green bordered "Ad" label with a transparent fill, at the row's end.
        TextView adBadge = text(activity, 12, Color.rgb(30, 110, 40), Typeface.BOLD);
        adBadge.setText("Ad");
        adBadge.setGravity(Gravity.CENTER);
        GradientDrawable adBadgeBg = new GradientDrawable();
        adBadgeBg.setColor(Color.TRANSPARENT);
        adBadgeBg.setStroke(dp(activity, 1), Color.rgb(30, 110, 40));
        adBadgeBg.setCornerRadius(dp(activity, 4));
        adBadge.setBackground(adBadgeBg);
        LinearLayout.LayoutParams adBadgeParams = new LinearLayout.LayoutParams(
                dp(activity, 34),
                dp(activity, 26));
        textRow.addView(adBadge, adBadgeParams);

        TextView body = text(activity, 16, Color.DKGRAY, Typeface.NORMAL);
        body.setText(nativeAd.getBody());
        body.setPadding(0, dp(activity, 4), 0, dp(activity, 8));
        container.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setBodyView(body);
        if (nativeAd.getBody() == null) {
            body.setVisibility(View.GONE);
        }

        Button callToAction = new Button(activity);
        callToAction.setText(nativeAd.getCallToAction());
        callToAction.setTextColor(Color.WHITE);
        callToAction.setTextSize(18);
        callToAction.setBackgroundColor(Color.rgb(66, 133, 244));
        container.addView(callToAction, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 58)));
        adView.setCallToActionView(callToAction);
        if (nativeAd.getCallToAction() == null) {
            callToAction.setVisibility(View.GONE);
        }

        // Only media with video content gets a controller entry, mute state and lifecycle
        // callbacks.
        VideoController videoController = nativeAd.getMediaContent() != null
                ? nativeAd.getMediaContent().getVideoController()
                : null;
        boolean hasVideoContent = nativeAd.getMediaContent() != null
                && nativeAd.getMediaContent().hasVideoContent();
        Log.d(TAG, "Media content: hasVideo=" + hasVideoContent
                + ", aspectRatio=" + (nativeAd.getMediaContent() != null ? nativeAd.getMediaContent().getAspectRatio() : 0f)
                + ", duration=" + (nativeAd.getMediaContent() != null ? nativeAd.getMediaContent().getDuration() : 0f));
        if (videoController != null && hasVideoContent) {
            // Only the first video view built after releasePlayback gets sound. In a released
            // split show, the first ad plays unmuted and the second muted; before release both
            // start muted, and releasePlayback later unmutes the first.
            boolean assignAudio = playbackReleased && !videoAudioAssigned;
            videoAudioAssigned = true;
            videoControllers.add(videoController);
            videoController.mute(!assignAudio);
            videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoStart() {
                    Log.d(TAG, "Native video started");
                    // Playback that starts before release is stopped at once, so nothing plays
                    // until Unity hands over.
                    if (!playbackReleased) {
                        videoController.pause();
                    }
                }

                @Override
                public void onVideoPlay() {
                    Log.d(TAG, "Native video playing");
                    if (!playbackReleased) {
                        videoController.pause();
                    }
                }

                @Override
                public void onVideoPause() {
                    Log.d(TAG, "Native video paused");
                }

                @Override
                public void onVideoEnd() {
                    Log.d(TAG, "Native video ended");
                }

                @Override
                public void onVideoMute(boolean isMuted) {
                    Log.d(TAG, "Native video mute=" + isMuted);
                }
            });
        }

        // Delay asset registration until the newly-added MediaView has attached and measured.
        adView.postDelayed(() -> {
            // The overlay may have been removed, or this view detached, during the delay; binding
            // then is skipped.
            if (overlayRoot == null || adView.getWindowToken() == null) {
                return;
            }
            // If the media view is already measured, it binds now; otherwise it waits one more
            // message so layout can run.
            if (mediaView.getWidth() > 0 && mediaView.getHeight() > 0) {
                adView.setNativeAd(nativeAd);
                nudgeMediaSurface(mediaView);
                return;
            }
            mediaView.post(() -> {
                if (overlayRoot == null || adView.getWindowToken() == null) {
                    return;
                }
                adView.setNativeAd(nativeAd);
                nudgeMediaSurface(mediaView);
            });
        }, mediaPrepareDelayMs);

        return adView;
    }

    /**
     * About 150 ms after binding, toggles the media view to GONE and back to VISIBLE on the next
     * message, forcing a fresh layout and redraw of its surface; each step is skipped once the
     * view has detached.
     */
    private static void nudgeMediaSurface(MediaView mediaView) {
        mediaView.postDelayed(() -> {
            if (mediaView.getWindowToken() == null) {
                return;
            }
            mediaView.setVisibility(View.GONE);
            mediaView.post(() -> {
                if (mediaView.getWindowToken() == null) {
                    return;
                }
                mediaView.setVisibility(View.VISIBLE);
                mediaView.requestLayout();
                mediaView.invalidate();
            });
        }, 150);
    }

    /**
     * Replaces the static closeIcon and closeRing, so the countdown controls only the latest
     * button. Ring and label share centred params, the label drawing above with empty text while
     * the ring paints the number. Clicks do nothing until closeEnabled; with no countdown
     * requested, only hide() removes the overlay.
     */
    private static View buildCloseButton(Activity activity, int size) {
        FrameLayout button = new FrameLayout(activity);
        closeEnabled = false;

        closeIcon = text(activity, 12, Color.WHITE, Typeface.NORMAL);
        closeIcon.setText("");
        closeIcon.setGravity(Gravity.CENTER);
        closeIcon.setIncludeFontPadding(false);
        closeIcon.setClickable(false);

        closeRing = new CountdownRingView(activity);
        FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(
                size,
                size,
                Gravity.CENTER);
        button.addView(closeRing, ringParams);
        button.addView(closeIcon, ringParams);
        button.setClickable(true);
        button.setOnClickListener(v -> {
            if (closeEnabled) {
                removeOverlay(activity, true);
            }
        });
        return button;
    }

    /**
     * Restarts the countdown cleanly: queued work and any running animator are cancelled first,
     * the pending request is consumed, and closing is disabled until the countdown finishes.
     */
    private static void beginCloseCountdown(int seconds) {
        if (closeIcon == null || overlayRoot == null) {
            return;
        }

        closeHandler.removeCallbacksAndMessages(null);
        if (closeCountdownAnimator != null) {
            closeCountdownAnimator.cancel();
        }
        pendingCountdownSeconds = -1;
        closeEnabled = false;

        // The label's parent is the button FrameLayout built in buildCloseButton.
        View closeButton = (View) closeIcon.getParent();
        closeButton.setClickable(true);

        // A count of 0 or less skips the animation and enables closing immediately.
        int countdownSeconds = Math.max(0, seconds);
        if (countdownSeconds == 0) {
            finishCloseCountdown(closeButton);
            return;
        }

        if (closeRing != null) {
            closeRing.setCloseGlyphVisible(false);
            closeRing.setCountdownNumber(countdownSeconds);
            closeRing.setProgress(1f);
        }

        // Linear from 1 to 0 over the whole count, so 5 seconds runs 5000 ms.
        closeCountdownAnimator = ValueAnimator.ofFloat(1f, 0f);
        closeCountdownAnimator.setDuration(countdownSeconds * 1000L);
        closeCountdownAnimator.setInterpolator(new LinearInterpolator());
        closeCountdownAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            if (closeRing != null) {
                closeRing.setProgress(progress);
                // With 5 seconds, progress 0.61 gives ceil(3.05) = 4, and progress 0.1 gives
                // ceil(0.5) = 1. The floor of 1 keeps 0 from showing before finishCloseCountdown.
                int displayedSecond = Math.max(1, (int) Math.ceil(countdownSeconds * progress));
                closeRing.setCountdownNumber(displayedSecond);
            }
        });
        closeCountdownAnimator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator.cancel also fires onAnimationEnd, so this flag keeps a cancelled run,
            // from a restart or a removal, from enabling close.
            boolean cancelled;

            @Override public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override public void onAnimationEnd(Animator animation) {
                // Runs synchronously inside cancel() on restart, before beginCloseCountdown stores
                // the new animator, so the new one is not cleared.
                closeCountdownAnimator = null;
                if (!cancelled && closeIcon != null && overlayRoot != null) {
                    finishCloseCountdown(closeButton);
                }
            }
        });
        closeCountdownAnimator.start();
    }

    /**
     * Empties the ring, swaps the number for the X glyph and opens the click gate.
     */
    private static void finishCloseCountdown(View closeButton) {
        if (closeRing != null) {
            closeRing.setProgress(0f);
            closeRing.setCountdownNumber(0);
            closeRing.setCloseGlyphVisible(true);
        }
        closeIcon.setText("");
        closeEnabled = true;
        closeButton.setClickable(true);
    }

    /**
     * Tears down in order: stop the countdown, drop the close-button references, remove the
     * window, destroy the shown ads, reset the video state, notify Unity if asked, then try to
     * load.
     */
    private static void removeOverlay(Activity activity, boolean notifyClosed) {
        closeHandler.removeCallbacksAndMessages(null);
        if (closeCountdownAnimator != null) {
            closeCountdownAnimator.cancel();
            closeCountdownAnimator = null;
        }
        closeIcon = null;
        closeRing = null;
        pendingCountdownSeconds = -1;
        closeEnabled = false;

        if (overlayRoot != null) {
            try {
                // Wrapped because the view may already be detached, and the ads below must still
                // be destroyed.
                overlayWindowManager(activity).removeViewImmediate(overlayRoot);
            } catch (Exception ex) {
                Log.w(TAG, "removeOverlay: view already detached", ex);
            }
            overlayRoot = null;
        }
        if (showingAd != null) {
            showingAd.destroy();
            showingAd = null;
        }
        if (showingAdSecondary != null) {
            showingAdSecondary.destroy();
            showingAdSecondary = null;
        }
        playbackReleased = false;
        videoControllers.clear();

        if (notifyClosed && unityReceiver != null && unityReceiver.length() > 0) {
            UnityPlayer.UnitySendMessage(unityReceiver, "OnAndroidNativeClosed", "");
        }

        // Returns early if a request started at show time is still in flight, or if the primary
        // slot is already full.
        loadInternal(activity);
    }

    /**
     * API 30 and up may lay out into the cutout on every edge; API 28 and 29 use short edges only.
     */
    private static int displayCutoutMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /**
     * Hides the status and navigation bars with sticky immersive flags and lays the activity out
     * under them; API 30 and up also stop the decor fitting system windows.
     */
    @SuppressWarnings("deprecation")
    private static void enableEdgeToEdge(Window window) {
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = displayCutoutMode();
            window.setAttributes(attrs);
        }
    }

    /**
     * setTextSize(float) takes sp, so 20 means 20 sp and follows the user's font scale.
     */
    private static TextView text(Activity activity, float sp, int color, int style) {
        TextView view = new TextView(activity);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    /**
     * Rounds dp to pixels; at density 2.75, 34 dp is 93.5, which rounds to 94 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the caller's id unless the test-unit switch is on.
     */
    private static String resolveAdUnitId(String androidAdUnitId) {
        if (USE_GOOGLE_TEST_AD_UNIT) {
            return GOOGLE_TEST_NATIVE_AD_UNIT;
        }
        return androidAdUnitId;
    }

    /**
     * Draws the close control: a dark-edged white ring, a dark arc that shrinks with progress, and
     * either the remaining seconds or an X glyph.
     */
    private static final class CountdownRingView extends View {
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint closeOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint closeGlyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arcBounds = new RectF();
        private float progress = 1f;
        private int countdownNumber = 3;
        private boolean closeGlyphVisible;

        CountdownRingView(Activity activity) {
            super(activity);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(dp(activity, 3));
            borderPaint.setColor(Color.rgb(20, 20, 20));

            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(dp(activity, 2));
            ringPaint.setColor(Color.WHITE);

            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(dp(activity, 2));
            progressPaint.setStrokeCap(Paint.Cap.BUTT);
            progressPaint.setColor(Color.argb(165, 20, 20, 20));

            // Converts 12 sp to pixels through scaledDensity, since Paint sizes are in pixels.
            float numberScaledPx = activity.getResources().getDisplayMetrics().scaledDensity * 12f;
            textOutlinePaint.setStyle(Paint.Style.STROKE);
            textOutlinePaint.setStrokeWidth(dp(activity, 3));
            textOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
            textOutlinePaint.setTextAlign(Paint.Align.CENTER);
            textOutlinePaint.setTypeface(Typeface.DEFAULT);
            textOutlinePaint.setTextSize(numberScaledPx);
            textOutlinePaint.setColor(Color.BLACK);

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(numberScaledPx);
            textPaint.setColor(Color.WHITE);

            closeOutlinePaint.setStyle(Paint.Style.STROKE);
            closeOutlinePaint.setStrokeWidth(dp(activity, 5));
            closeOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
            closeOutlinePaint.setColor(Color.rgb(20, 20, 20));

            closeGlyphPaint.setStyle(Paint.Style.STROKE);
            closeGlyphPaint.setStrokeWidth(dp(activity, 2));
            closeGlyphPaint.setStrokeCap(Paint.Cap.ROUND);
            closeGlyphPaint.setColor(Color.WHITE);
        }

        /**
         * Clamped to 0..1 so the arc sweep stays within one full turn.
         */
        void setProgress(float nextProgress) {
            progress = Math.max(0f, Math.min(1f, nextProgress));
            invalidate();
        }

        void setCloseGlyphVisible(boolean visible) {
            closeGlyphVisible = visible;
            invalidate();
        }

        void setCountdownNumber(int seconds) {
            countdownNumber = Math.max(0, seconds);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            // Inset by half the border stroke so the stroke stays inside the view; a 102 px view
            // with a 9 px border gives inset 4.5 and radius 46.5.
            float inset = borderPaint.getStrokeWidth() * 0.5f;
            float radius = Math.min(getWidth(), getHeight()) * 0.5f - inset;

            canvas.drawCircle(cx, cy, radius, borderPaint);
            // The narrower white stroke over the wider dark one leaves a white ring with dark
            // edges.
            canvas.drawCircle(cx, cy, radius, ringPaint);

            arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            // Starts at 12 o'clock and sweeps clockwise; progress 0.5 draws 180 degrees.
            canvas.drawArc(
                    arcBounds,
                    -90f,
                    360f * progress,
                    false,
                    progressPaint);

            if (!closeGlyphVisible && countdownNumber > 0) {
                String number = String.valueOf(countdownNumber);
                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                // Shifts the baseline by half of ascent plus descent so the digits sit centred
                // vertically on cy.
                float baseline = cy - (metrics.ascent + metrics.descent) * 0.5f;
                canvas.drawText(number, cx, baseline, textOutlinePaint);
                canvas.drawText(number, cx, baseline, textPaint);
            }

            if (closeGlyphVisible) {
                // Each arm reaches 14% of the smaller side from centre, about 14.3 px on a 102 px
                // view.
                float half = Math.min(getWidth(), getHeight()) * 0.14f;
                // The wide dark strokes are drawn first so the white ones on top keep an outline.
                canvas.drawLine(cx - half, cy - half, cx + half, cy + half, closeOutlinePaint);
                canvas.drawLine(cx + half, cy - half, cx - half, cy + half, closeOutlinePaint);
                canvas.drawLine(cx - half, cy - half, cx + half, cy + half, closeGlyphPaint);
                canvas.drawLine(cx + half, cy - half, cx - half, cy + half, closeGlyphPaint);
            }
        }
    }
}
