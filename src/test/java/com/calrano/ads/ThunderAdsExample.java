/*
 * Runs one scripted session of the plug-in under Robolectric as a plain program. main passes an
 * optional ad unit id into the JUnit run through a system property. The single test then stands in
 * for Unity: it sets the activity and the receiver, asks for a load and idles the main looper
 * until an ad is ready. It then shows the ad fullscreen with a countdown, releases playback and
 * hides the ad, printing the status before and after.
 */
package com.calrano.ads;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part against the plug-in under Robolectric, the Android host, and prints
 * the plug-in's and Unity's log lines. Run it with
 * mvn -q test-compile exec:java -Dexec.args=<ad unit id>
 */
@RunWith(RobolectricTestRunner.class)
public class ThunderAdsExample {
    private static final String RECEIVER = "AdsReceiver";

    public static void main(String[] args) {
        // Only a system property reaches the class that Robolectric's sandbox loads.
        if (args.length > 0) {
            System.setProperty("thunderads.example.unit", args[0]);
        }
        Result result = JUnitCore.runClasses(ThunderAdsExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when every test passed, so a script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void playUnitysPart() {
        ShadowLog.stream = System.out;
        // A newly set-up Activity stands in for Unity's current one before any plug-in call.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ThunderAdsNative.setUnityReceiver(RECEIVER);
        ThunderAdsNative.ensureLoaded(
                System.getProperty("thunderads.example.unit", "ca-app-pub-1111111111111111/1000000001"));
        // Polls at most 50 times, each over 100 ms of looper time, so the load gets up to 5 s; the
        // status is then printed whether or not an ad is ready.
        for (int i = 0; i < 50 && !ThunderAdsNative.isReady(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("Status: " + ThunderAdsNative.getStatus());

        ThunderAdsNative.showFullscreen(RECEIVER, "example-payload");
        ThunderAdsNative.startCloseCountdown(3);
        ThunderAdsNative.releasePlayback();
        // Three seconds of looper time let the 3 s countdown run out before hide is called.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        ThunderAdsNative.hide();
        shadowOf(getMainLooper()).idle();
        System.out.println("Status: " + ThunderAdsNative.getStatus());
    }
}
