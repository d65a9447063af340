/*
 * Builds ExampleActivity as the manager tests do, joins its request thread once, and then prints
 * one line per simulated second. Each line shows the content time, plus the ad title, count,
 * position and skip text while an ad plays, or the countdown while the pre-break overlay is
 * visible. Nothing is asserted, so a wrong tag shows up only in the printed lines.
 */
package com.solvevia.playerads.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import ads.vast.player.VastAdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the example on the tag of -Dads.url, every ad media lasting 6 s, one simulated second at
 * a time until the content has ended, printing what it shows:
 * mvn test -Dtest=ExampleRun -Dads.url=http://127.0.0.1:8000/vmap.xml
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Robolectric's MediaPlayer shadow asks this provider for every source: 6000 ms long with
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("ads.url", System.getProperty("ads.url", "http://127.0.0.1:8000/vmap.xml"));
        // setup() runs onCreate, so requestAds has already started the request thread.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        VastAdView view = activity.adsManager.vastLayout;
        // Joining makes the markers printed next come from the parsed response.
        view.requestThread.join();
        System.out.println("markers: " + activity.adsManager.getMarkerShowAds());
        // Ends after 300 seconds, or once five checks, counted in total rather than in a row,
        // found the content at its end with no ad playing. This leaves time for a post-roll that
        // starts after the end.
        for (int second = 1, ended = 0; second <= 300 && ended < 5; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StringBuilder shown = new StringBuilder();
            if (activity.adsManager.isPlayingAds()) {
                shown.append(" | ad \"").append(view.adsTitleText.getText()).append("\" ")
                        .append(view.adsCountText.getText()).append(' ').append(view.videoView.getCurrentPosition())
                        .append(" ms, skip: ").append(view.skipText.getText());
            }
            if (view.beforeAdsContainer.getVisibility() == View.VISIBLE) {
                // Printed plus one, as the manager test counts it, so the countdown reads 5 down
                // to 0.
                shown.append(" | countdown ").append(view.skipCountdown + 1);
            }
            System.out.println("second " + second + ": content " + activity.getCurentTime() + " ms" + shown);
            if (activity.getCurentTime() >= ExampleActivity.CONTENT_DURATION && !activity.adsManager.isPlayingAds()) {
                ended++;
            }
        }
    }
}
