package com.calrano.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThunderAdsNativeTest {
    /**
     * An image ad: showing it logs hasVideo=false, and its headline is "Thunder Racer".
     */
    private static final String IMAGE_AD = "ca-app-pub-1111111111111111/1000000001";
    /**
     * A video ad whose video ends within the 15 s that the video test idles.
     */
    private static final String VIDEO_AD = "ca-app-pub-1111111111111111/1000000002";
    /**
     * An ad without an advertiser or body, and without whatever fills the overlay's second
     * ImageView.
     */
    private static final String SPARSE_AD = "ca-app-pub-1111111111111111/1000000003";
    private static final String UNLISTED_AD = "ca-app-pub-1111111111111111/9";

    @Before
    public void setUp() throws Exception {
        // The plug-in's state is static and outlives a test in Robolectric's sandbox: start each
        // test as a freshly loaded plug-in would.
        for (Field field : ThunderAdsNative.class.getDeclaredFields()) {
            // Only static, non-final fields hold state, so constants are left as they are.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                // Array.newInstance(type, 1) yields a one-element array holding the type's default
                // value, so a boolean becomes false, an int 0 and a reference null.
                // pendingCountdownSeconds alone is set to -1 instead, so a new field whose fresh
                // value is not its default needs its own case here.
                field.set(null, field.getName().equals("pendingCountdownSeconds")
                        ? -1 : Array.get(Array.newInstance(field.getType(), 1), 0));
            }
        }
        // Robolectric does not undo an earlier test's pauseFrames().
        ShadowChoreographer.setPaused(false);
        // Each test gets a newly set-up Activity as Unity's current one.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Job 1.
    @Test
    public void ensureLoadedFillsThePrimarySlotAndTellsUnity() {
        ThunderAdsNative.setUnityReceiver("Game");
        ThunderAdsNative.ensureLoaded(IMAGE_AD);
        assertEquals(List.of(), unity());
        idle(0);
        assertEquals(List.of("Game OnAndroidNativeLoaded primary"), unity());
        assertTrue(ThunderAdsNative.getStatus().startsWith("primary=true"));
    }

    @Test
    public void emptyArgumentsKeepTheEarlierOnesAndAWaitingAdIsKept() {
        ThunderAdsNative.setUnityReceiver("Game");
        // With no id given before, a null id starts no load: Unity gets nothing, and the status
        // shows no load in flight and no unit id.
        ThunderAdsNative.ensureLoaded(null);
        idle(0);
        assertEquals(List.of(), unity());
        assertTrue(ThunderAdsNative.getStatus().endsWith("loadingPrimary=false, loadingSecondary=false, showing=false,"
                + " overlay=false, primaryAttempt=0, secondaryAttempt=0, cooldownMs=0, hasUnitId=false"));

        // Empty and null receivers are ignored, so later messages still go to "Game".
        ThunderAdsNative.setUnityReceiver("");
        ThunderAdsNative.setUnityReceiver(null);
        ThunderAdsNative.ensureLoaded(IMAGE_AD);
        idle(0);
        // The primary slot is already full, so this call adds no second Loaded message; it only
        // changes the id used for the next load.
        ThunderAdsNative.ensureLoaded(VIDEO_AD);
        idle(0);
        assertEquals(List.of("Game OnAndroidNativeLoaded primary"), unity());
        // An empty id leaves VIDEO_AD as the id for the next load.
        ThunderAdsNative.ensureLoaded("");
        ThunderAdsNative.showFullscreen("Game", "");
        idle(0);
        // The image ad that waited is shown, and the next one comes from the last unit id given.
        assertEquals(1, logs("Media content: hasVideo=false").size());
        // One Loaded message before the show and one for the refill after it.
        assertEquals(2, messages("Game OnAndroidNativeLoaded").size());
    }

    // Job 2.
    @Test
    public void aFailedLoadTellsUnityAndRetriesAfter10s20s40sThen60s() {
        ThunderAdsNative.setUnityReceiver("Game");
        ThunderAdsNative.ensureLoaded("not-an-ad-unit");
        idle(0);
        assertEquals(List.of("Game OnAndroidNativeLoadFailed primary|1|10000|1|com.google.android.gms.ads"
                + "|Invalid request: malformed ad unit id not-an-ad-unit"), unity());
        idle(15_000);
        // 5 s into the 20 s cooldown: the request waits for its end.
        ThunderAdsNative.ensureLoaded(null);
        // 15 s + 14.999 s is 1 ms short of the retry due at 30 s, so only two failures have been
        // reported.
        idle(14_999);
        assertEquals(2, unity().size());
        // This reaches 130 s in total. The retries at 30 s, 70 s and 130 s fail as attempts 3, 4
        // and 5; each cooldown doubles from 10 s until it is held at 60 s.
        idle(100_001);
        assertEquals(List.of("1|10000", "2|20000", "3|40000", "4|60000", "5|60000"),
                unity().stream().map(m -> m.split("\\|")).map(f -> f[1] + "|" + f[2]).collect(Collectors.toList()));
    }

    @Test
    public void aSuccessResetsTheAttemptsAndTheCooldown() {
        ThunderAdsNative.setUnityReceiver("Game");
        ThunderAdsNative.ensureLoaded(UNLISTED_AD);
        idle(0);
        // A new id during the 10 s cooldown does not load at once: the slot stays empty until the
        // retry at 10 s, which uses IMAGE_AD.
        ThunderAdsNative.ensureLoaded(IMAGE_AD);
        idle(0);
        assertTrue(ThunderAdsNative.getStatus().startsWith("primary=false"));
        idle(10_000);
        // The success sets both attempt counters and the cooldown back to zero.
        assertTrue(ThunderAdsNative.getStatus().endsWith("primaryAttempt=0, secondaryAttempt=0, cooldownMs=0, hasUnitId=true"));
        assertEquals("Game OnAndroidNativeLoaded primary", unity().get(1));
    }

    // Job 3.
    @Test
    public void isReadyWhileAnAdWaitsAndNoOverlayIsUp() {
        assertFalse(ThunderAdsNative.isReady());
        load(IMAGE_AD);
        assertTrue(ThunderAdsNative.isReady());
        ThunderAdsNative.showFullscreen("Game", "");
        idle(0);
        // Not ready while the overlay is up, even though the refill has filled the slot by
        // idle(0).
        assertFalse(ThunderAdsNative.isReady());
        ThunderAdsNative.hide();
        idle(0);
        assertTrue(ThunderAdsNative.isReady());
    }

    // Job 4.
    @Test
    public void getStatusReportsSlotsLoadsOverlayAttemptsCooldownAndUnitId() {
        ThunderAdsNative.setUnityReceiver("Game");
        ThunderAdsNative.ensureLoaded(UNLISTED_AD);
        // Right after the call, the load is in flight and no attempt has been counted yet.
        assertEquals("primary=false, secondary=false, loadingPrimary=true, loadingSecondary=false, showing=false,"
                + " overlay=false, primaryAttempt=0, secondaryAttempt=0, cooldownMs=0, hasUnitId=true",
                ThunderAdsNative.getStatus());
        // 4 s after the no-fill failure, cooldownMs gives what is left of the first 10 s: 10000 -
        // 4000 = 6000.
        idle(4_000);
        assertEquals("primary=false, secondary=false, loadingPrimary=false, loadingSecondary=false, showing=false,"
                + " overlay=false, primaryAttempt=1, secondaryAttempt=0, cooldownMs=6000, hasUnitId=true",
                ThunderAdsNative.getStatus());
    }

    // Job 5.
    @Test
    public void showFullscreenShowsTheWholeAdOverTheWindowAndLoadsTheNext() {
        // With no ad waiting, the show is refused and returns false.
        assertFalse(ThunderAdsNative.showFullscreen("Game", ""));
        load(IMAGE_AD);
        assertTrue(ThunderAdsNative.showFullscreen("Game", "p"));
        idle(0);
        View overlay = overlay();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params(overlay).width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params(overlay).height);
        for (String text : new String[] {"Thunder Racer", "Storm Games", "Ad", "Race through the storm | free to play."}) {
            assertEquals(View.VISIBLE, text(overlay, text).getVisibility());
        }
        assertEquals("Install", find(overlay, Button.class).get(0).getText().toString());
        // For this ad the overlay's second ImageView, in tree order, is visible; for SPARSE_AD it
        // is gone.
        assertEquals(View.VISIBLE, find(overlay, ImageView.class).get(1).getVisibility());
        assertNotNull(find(overlay, MediaView.class).get(0).getMediaContent());
        // Exactly two children; the last is the close control that closeButton() reads.
        assertEquals(2, ((ViewGroup) overlay).getChildCount());
        assertEquals(List.of("Game OnAndroidNativeLoaded primary", "Game OnAndroidNativeShown 1",
                "Game OnAndroidNativeLoaded primary"), unity().subList(0, 3));
        // A second show is refused while the overlay is up, although the refill has already
        // loaded.
        assertFalse(ThunderAdsNative.showFullscreen("Game", ""));
    }

    @Test
    public void missingPartsOfAnAdAreHidden() {
        load(SPARSE_AD);
        ThunderAdsNative.showFullscreen("Game", "");
        idle(0);
        View overlay = overlay();
        List<TextView> texts = find(overlay, TextView.class);
        // Headline, advertiser, badge, body: only the advertiser and body are hidden.
        assertEquals(List.of(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE),
                texts.subList(0, 4).stream().map(View::getVisibility).collect(Collectors.toList()));
        // The same second ImageView that IMAGE_AD shows is hidden for this ad.
        assertEquals(View.GONE, find(overlay, ImageView.class).get(1).getVisibility());
    }

    // Job 6.
    @Test
    public void showHalfIsASquareOfTheShortSideAtItsPosition() {
        assertFalse(ThunderAdsNative.showHalf("Game", "top", ""));
        load(IMAGE_AD);
        assertTrue(ThunderAdsNative.showHalf("Game", "top", "h"));
        idle(0);
        WindowManager.LayoutParams params = params(overlay());
        // Robolectric's default screen is 320 dp wide at density 1, and that width is its short
        // side, so the square is 320 px.
        assertEquals(320, params.width);
        assertEquals(320, params.height);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        // The Paid message ends with the slot, the kind "half" and the payload.
        assertTrue(messages("Game OnAndroidNativePaid").get(0).endsWith("|primary|half|h"));
        // A second half show is refused while the first is still up.
        assertFalse(ThunderAdsNative.showHalf("Game", "top", ""));
    }

    @Test
    @Config(qualifiers = "w400dp-h480dp")
    public void showHalfShrinksOnANearSquareScreenAndTakesEachPosition() {
        load(IMAGE_AD);
        // Position names are matched without regard to case ("LEFT"), and null or an unknown name
        // falls back to bottom centre.
        String[] positions = {"LEFT", "right", "center", "bottom", null, "nowhere"};
        int[] gravities = {Gravity.CENTER_VERTICAL | Gravity.START, Gravity.CENTER_VERTICAL | Gravity.END,
            Gravity.CENTER, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL};
        for (int i = 0; i < positions.length; i++) {
            assertTrue(ThunderAdsNative.showHalf("Game", positions[i], ""));
            idle(0);
            WindowManager.LayoutParams params = params(overlay());
            // On a 400x480 dp screen the square is 280 px, smaller than the 400 dp short side.
            assertEquals(280, params.width);
            assertEquals(280, params.height);
            assertEquals(gravities[i], params.gravity);
            ThunderAdsNative.hide();
            idle(0);
        }
    }

    // Job 7.
    @Test
    public void showInRectPlacesTheOverlayAtTheRectangle() {
        // With no ad waiting, the show is refused.
        assertFalse(ThunderAdsNative.showInRect("Game", 10, 20, 200, 100, ""));
        load(IMAGE_AD);
        assertTrue(ThunderAdsNative.showInRect("Game", 10, 20, 200, 100, "r"));
        idle(0);
        WindowManager.LayoutParams params = params(overlay());
        // x, y, width and height are used as given, anchored at top-start.
        assertEquals(List.of(10, 20, 200, 100, Gravity.TOP | Gravity.START),
                List.of(params.x, params.y, params.width, params.height, params.gravity));
        assertTrue(messages("Game OnAndroidNativePaid").get(0).endsWith("|primary|rect|r"));
        assertFalse(ThunderAdsNative.showInRect("Game", 10, 20, 200, 100, ""));
        ThunderAdsNative.hide();
        idle(0);
        // A zero width and a negative height each come out as 1 px.
        ThunderAdsNative.showInRect("Game", 0, 0, 0, -5, "");
        idle(0);
        assertEquals(List.of(1, 1), List.of(params(overlay()).width, params(overlay()).height));
    }

    // Job 8.
    @Test
    public void theRingCountsDownAndOnlyThenATapClosesTheOverlay() {
        load(IMAGE_AD);
        ThunderAdsNative.showFullscreen("Game", "");
        idle(0);
        pauseFrames();
        ThunderAdsNative.startCloseCountdown(3);
        // Starting half a second in makes each ring() reading fall mid-second: at 0.5, 1.5, 2.5
        // and 3.5 s the ring shows 3, 2, 1 and then X.
        idle(500);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            shown.add(ring());
            // Taps made while the ring is counting are ignored; only the fourth tap, after 3 s,
            // closes the overlay.
            closeButton().performClick();
            idle(1_000);
        }
        assertEquals(List.of("3", "2", "1", "X"), shown);
        assertNull(overlay());
        // Closing the overlay sends Unity exactly one Closed message.
        assertEquals(1, messages("Game OnAndroidNativeClosed").size());
        // Ready again, because the refill loaded while the ad was shown.
        assertTrue(ThunderAdsNative.isReady());
    }

    @Test
    public void zeroSecondsEnablesCloseAtOnce() {
        load(IMAGE_AD);
        ThunderAdsNative.showFullscreen("Game", "");
        idle(0);
        ThunderAdsNative.startCloseCountdown(0);
        // A zero countdown allows the close with no idle, and the overlay is gone as soon as
        // performClick returns.
        closeButton().performClick();
        assertNull(overlay());
    }

    @Test
    public void aCountdownAskedBeforeTheShowStartsAtTheShow() throws Exception {
        load(IMAGE_AD);
        pauseFrames();
        // Unity calls from its own thread, so each call reaches the UI thread later.
        onUnityThread(() -> ThunderAdsNative.startCloseCountdown(2));
        onUnityThread(() -> ThunderAdsNative.showHalf("Game", "top", ""));
        assertCloseWaits(2_000);
        // The order is reversed here: the show is queued first and the countdown second, and the
        // close still waits the full 2 s.
        onUnityThread(() -> ThunderAdsNative.showFullscreen("Game", ""));
        onUnityThread(() -> ThunderAdsNative.startCloseCountdown(2));
        assertCloseWaits(2_000);
    }

    /**
     * Checks that a close is refused ms/2 after the call and allowed ms/2 + ms after it. For
     * example, 2000 gives a tap at 1 s, which is refused, and one at 3 s, which closes.
     */
    private static void assertCloseWaits(long ms) {
        idle(ms / 2);
        closeButton().performClick();
        assertNotNull(overlay());
        idle(ms);
        closeButton().performClick();
        assertNull(overlay());
    }

    // Job 9.
    @Test
    public void hideRemovesTheOverlayQuietlyAndDestroysTheShownAd() {
        load(IMAGE_AD);
        ThunderAdsNative.showFullscreen("Game", "");
        idle(0);
        // Kept so that it can be clicked after the overlay is gone.
        Button callToAction = find(overlay(), Button.class).get(0);
        int messages = unity().size();
        ThunderAdsNative.hide();
        idle(0);
        assertNull(overlay());
        // hide sends Unity nothing, whereas a close by tap sends Closed.
        assertEquals(messages, unity().size());
        callToAction.performClick();
        // A click on the removed view logs nothing, so the shown ad no longer reports clicks.
        assertEquals(0, logs("Native clicked").size());
        assertTrue(ThunderAdsNative.isReady());
    }

    // Job 10.
    @Test
    public void aVideoStartsPausedAndMutedUntilPlaybackIsReleased() {
        load(VIDEO_AD);
        ThunderAdsNative.showFullscreen("Game", "");
        idle(0);
        VideoController video = find(overlay(), MediaView.class).get(0).getMediaContent().getVideoController();
        // The video starts muted and is paused right after it starts, as the log order shows.
        assertTrue(video.isMuted());
        assertEquals(List.of("Native video started", "Native video paused"), logs("Native video"));
        ThunderAdsNative.releasePlayback();
        idle(0);
        assertFalse(video.isMuted());
        assertEquals(List.of("Native video started", "Native video paused", "Native video mute=false",
                "Native video playing"), logs("Native video"));
        // 15 s covers the rest of the video, so its end is logged fifth.
        idle(15_000);
        assertEquals("Native video ended", logs("Native video").get(4));
    }

    // Job 11.
    @Test
    public void impressionsAndClicksAreLoggedAndPaidEventsReachUnity() {
        load(IMAGE_AD);
        // The '|' in the payload comes back as '/' in the Paid message, where '|' separates the
        // fields.
        ThunderAdsNative.showFullscreen("Game", "pay|load");
        idle(0);
        find(overlay(), Button.class).get(0).performClick();
        assertEquals(List.of("Native impression: primary", "Native clicked: primary"), logs("Native impression", "Native clicked"));
        List<String> paid = messages("Game OnAndroidNativePaid");
        assertEquals(1, paid.size());
        // The fields are value in micros, currency, a 36-character response id, precision, ad
        // source, slot, kind and payload.
        assertTrue(paid.get(0), paid.get(0).matches(
                "Game OnAndroidNativePaid 12500\\|USD\\|[0-9a-f-]{36}\\|3\\|AdMob/Network\\|primary\\|fullscreen\\|pay/load"));
    }

    @Test
    public void aPaidEventWithNoReceiverIsDropped() {
        load(IMAGE_AD);
        ThunderAdsNative.showFullscreen(null, "");
        idle(0);
        // The impression is still counted when the receiver is null.
        assertEquals(1, logs("Native impression").size());
        // Unity's log holds only the Loaded message from before the show: no Shown or Paid message
        // follows.
        assertEquals(List.of("Game OnAndroidNativeLoaded primary"), unity());
    }

    private static void load(String adUnitId) {
        ThunderAdsNative.setUnityReceiver("Game");
        ThunderAdsNative.ensureLoaded(adUnitId);
        idle(0);
    }

    /** Animations then move with the clock, as on a device, instead of running to their end at once. */
    private static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    private static void idle(long ms) {
        // Runs every main-looper task due within ms of fake time and advances the clock; idle(0)
        // runs only what is due now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the call on a new thread and waits for it to finish, so any work the call posts to the
     * UI thread waits for the next idle.
     */
    private static void onUnityThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    private static List<String> unity() {
        // Messages to Unity in the order they were sent, read back from the log tag "Unity".
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static List<String> messages(String prefix) {
        return unity().stream().filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }

    private static List<String> logs(String... prefixes) {
        // A log line is kept when it starts with any one of the prefixes.
        return ShadowLog.getLogsForTag("ThunderAdsNative").stream().map(log -> log.msg)
                .filter(m -> List.of(prefixes).stream().anyMatch(m::startsWith)).collect(Collectors.toList());
    }

    private static View overlay() {
        // The class must be exactly FrameLayout, so the activity's decor view, a FrameLayout
        // subclass, is skipped; the result is null when no overlay is up.
        return WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(view -> view.getClass() == FrameLayout.class).findFirst().orElse(null);
    }

    private static WindowManager.LayoutParams params(View overlay) {
        return (WindowManager.LayoutParams) overlay.getLayoutParams();
    }

    private static ViewGroup closeButton() {
        ViewGroup overlay = (ViewGroup) overlay();
        // The close control is the overlay's last child, and the ring it draws is that control's
        // first child.
        return (ViewGroup) overlay.getChildAt(overlay.getChildCount() - 1);
    }

    /** What the close ring draws: its number, or X once it may close. */
    private static String ring() {
        // A fresh 40x40 canvas records only this one draw, and ShadowCanvas keeps its history of
        // lines and text.
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        closeButton().getChildAt(0).draw(canvas);
        ShadowCanvas drawn = Shadow.extract(canvas);
        // Any line drawn means the X; otherwise the last text drawn is the number.
        return drawn.getLinePaintHistoryCount() > 0 ? "X"
                : drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text;
    }

    private static TextView text(View root, String text) {
        // Returns the first TextView whose text matches exactly, and throws if there is none.
        return find(root, TextView.class).stream()
                .filter(view -> view.getText().toString().equals(text)).findFirst().orElseThrow();
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        // Walks depth-first with each parent ahead of its children, so the indexes the tests use
        // follow tree order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
