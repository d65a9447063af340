package com.solvevia.playerads.manager;

import static com.solvevia.playerads.events.AdsEvent.EventType.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import ads.vast.player.VastAdView;

import com.solvevia.playerads.example.ExampleActivity;
import com.ynsuper.parservast.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each job driven as the example app drives it, against an ad server on 127.0.0.1 that serves
 * the XML of the test and records the tracking POSTs. Every ad media lasts 8 s.
 */
@RunWith(RobolectricTestRunner.class)
public class SHAdsManagerTest {

    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = files.get(path);
            if (exchange.getRequestMethod().equals("POST")) {
                posts.add(path);
                exchange.sendResponseHeaders(204, -1);
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(UTF_8);
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A VAST response with one ad whose media and tracking URLs are named after id. */
    private String vast(String id) {
        String url = base + "/" + id;
        StringBuilder tracking = new StringBuilder();
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "pause", "resume", "skipped", "clicked"}) {
            tracking.append("<Tracking event=\"").append(event).append("\">").append(url).append('/').append(event).append("</Tracking>");
        }
        return "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><InLine><AdTitle>Ad " + id + "</AdTitle><Creatives><Creative>"
                + "<Linear skipoffset=\"00:00:05\"><TrackingEvents>" + tracking + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough>" + url + "/landing</ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + url + ".mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** Starts the example on the tag at path of the server ("" for none) and waits for its request. */
    private ExampleActivity start(String path) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("ads.url", path.isEmpty() ? "" : base + path);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        Thread request = activity.adsManager.vastLayout.requestThread;
        if (request != null) {
            request.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void attachAddsOneVastAdViewWithItsLayout() throws Exception {
        ExampleActivity activity = start("");

        assertEquals(1, activity.adsContainer.getChildCount());
        VastAdView view = (VastAdView) activity.adsContainer.getChildAt(0);
        for (View found : new View[] {view.adsContainer, view.loadingProgress, view.videoProgress, view.muteButton,
                view.adsCountText, view.adsTitleText, view.learnMoreText, view.skipText, view.beforeAdsContainer,
                view.countdownProgress, view.findViewById(R.id.text_ads_will_show)}) {
            assertNotNull(found);
        }
        assertFalse(activity.events.contains(loadError));
    }

    @Test
    public void requestMistakesAreReported() throws Exception {
        ExampleActivity activity = start("");
        assertEquals(List.of(linkRequestEmpty), activity.events);

        files.put("/empty.xml", "");
        activity.adsManager.setUrlRequest(base + "/empty.xml");
        activity.adsManager.requestAds();
        activity.adsManager.vastLayout.requestThread.join();

        assertEquals(List.of(linkRequestEmpty, noAdsToShow), activity.events);
        assertTrue(activity.isPlaying());
    }
}
