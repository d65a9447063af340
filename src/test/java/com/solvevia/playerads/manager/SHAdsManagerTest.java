/*
 * Each test serves its XML from an HttpServer on a free local port and starts ExampleActivity on
 * it through Robolectric. It waits for the manager's request thread, then advances the paused main
 * looper so the ad timers and the shadowed MediaPlayer move together. Assertions read the event
 * types the activity recorded, the ad view's widgets, and the POST paths the server logged.
 * vast(id) and vmap(...) build fixtures whose URLs carry the ad id, so each logged path names both
 * the ad and the event. startServer must run first, because start builds URLs from base and every
 * player takes its duration from the provider set there.
 */
package com.solvevia.playerads.manager;

import static com.solvevia.playerads.events.AdsEvent.EventType.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import ads.vast.player.VastAdView;

import com.solvevia.playerads.example.ExampleActivity;
import com.ynsuper.parservast.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

    /**
     * Maps a request path to its body. The server's threads read it while the test thread writes
     * it, hence the concurrent map.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /**
     * POST paths in arrival order. They are appended on the server's side and read by the test,
     * hence the copy-on-write list.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = files.get(path);
            // POST is checked before the lookup, so any tracking path is recorded and answered 204
            // even though files has no entry for it.
            if (exchange.getRequestMethod().equals("POST")) {
                posts.add(path);
                exchange.sendResponseHeaders(204, -1);
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(UTF_8);
                // HttpExchange treats -1 as no body and 0 as chunked. An empty file is therefore a
                // 200 with nothing in it, which is the case requestMistakesAreReported needs.
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every ad media reports 8000 ms with no preparation delay. Quartiles of an 8 s ad would
        // fall at 2, 4 and 6 s, and the tests' second counts are chosen around these.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A VAST response with one ad whose media and tracking URLs are named after id. */
    private String vast(String id) {
        // Media is served at base/id.mp4, tracking at base/id/event and the landing page at
        // base/id/landing.
        String url = base + "/" + id;
        StringBuilder tracking = new StringBuilder();
        // Each of the nine events gets a URL ending in its own name, so a logged POST tells which
        // event fired.
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "skipped", "clicked"}) {
            tracking.append("<Tracking event=\"").append(event).append("\">").append(url).append('/').append(event).append("</Tracking>");
        }
        // The skipoffset of 5 s drives the "Skip ad in 3" text at 2 s and enables skipping after 5
        // s.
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
        // The thread is null when no request was started, as with the empty link.
        if (request != null) {
            request.join();
        }
        // Runs the tasks the request thread posted to the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void play(int seconds) {
        // Moves the paused main looper's clock a second per step, running every task that falls
        // due on the way.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void attachAddsOneVastAdViewWithItsLayout() throws Exception {
        ExampleActivity activity = start("");

        // Even with no tag, the ad view is attached with all its parts, and no loadError follows.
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
        // The empty link produces exactly one event and no request.
        assertEquals(List.of(linkRequestEmpty), activity.events);

        // The empty body is served as a 200 with no content.
        files.put("/empty.xml", "");
        activity.adsManager.setUrlRequest(base + "/empty.xml");
        activity.adsManager.requestAds();
        // Joined before asserting because noAdsToShow results from the request.
        activity.adsManager.vastLayout.requestThread.join();

        assertEquals(List.of(linkRequestEmpty, noAdsToShow), activity.events);
        // Even with no ads, the content ends up playing.
        assertTrue(activity.isPlaying());
    }

    @Test
    public void vastPreRollPlaysThenResumesContent() throws Exception {
        files.put("/vast.xml", vast("pre"));
        ExampleActivity activity = start("/vast.xml");
        VastAdView view = activity.adsManager.vastLayout;

        // A plain VAST tag becomes a single pre-roll marker, "start", so the ad plays at once over
        // paused content.
        assertEquals(List.of("start"), activity.adsManager.getMarkerShowAds());
        assertTrue(activity.adsManager.isPlayingAds());
        assertFalse(activity.isPlaying());
        assertEquals("Ad pre", view.adsTitleText.getText().toString());
        play(2);
        assertEquals(View.VISIBLE, view.skipText.getVisibility());
        // 2 s into the 5 s skipoffset, 3 s remain, and the skip text stays disabled.
        assertEquals("Skip ad in 3", view.skipText.getText().toString());
        assertFalse(view.skipText.isEnabled());
        // Ten seconds in total, so the 8 s ad has run out.
        play(8);

        assertFalse(activity.adsManager.isPlayingAds());
        assertTrue(activity.isPlaying());
        // Checks presence only; the single order check follows.
        for (Object type : new Object[] {contentpauserequested, adbuffering, loaded, start, firstQuartile, midpoint,
                thirdQuartile, adprogress, contentresumerequested, alladscompleted}) {
            assertTrue(type + " in " + activity.events, activity.events.contains(type));
        }
        assertTrue(activity.events.indexOf(thirdQuartile) < activity.events.indexOf(alladscompleted));
    }

    /** A VMAP response of breaks {timeOffset, id, id...}, each id an AdSource of a VAST file of its own. */
    private void vmap(String[]... breaks) {
        // Elements use the vmap prefix bound to the VMAP namespace.
        StringBuilder xml = new StringBuilder("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\">");
        for (String[] adBreak : breaks) {
            xml.append("<vmap:AdBreak timeOffset=\"").append(adBreak[0]).append("\">");
            // Index 0 is the timeOffset. Each remaining id gets its own VAST file and an AdSource
            // pointing at it, in order.
            for (String id : Arrays.copyOfRange(adBreak, 1, adBreak.length)) {
                files.put("/" + id + ".xml", vast(id));
                xml.append("<vmap:AdSource><vmap:AdTagURI><![CDATA[").append(base).append('/').append(id)
                        .append(".xml]]></vmap:AdTagURI></vmap:AdSource>");
            }
            xml.append("</vmap:AdBreak>");
        }
        files.put("/vmap.xml", xml.append("</vmap:VMAP>").toString());
    }

    @Test
    public void twoAdsInOneBreakAreCountedAndLaterBreaksStillPlay() throws Exception {
        // Two ads at "start" give a count of two. The "end" break puts a media-less ad before c.
        vmap(new String[] {"start", "a", "b"}, new String[] {"end", "nomedia", "c"});
        // Removes the only MediaFiles block, so nomedia's VAST has an ad but nothing to play.
        files.put("/nomedia.xml", vast("nomedia").replaceAll("<MediaFiles>.*</MediaFiles>", ""));
        ExampleActivity activity = start("/vmap.xml");
        VastAdView view = activity.adsManager.vastLayout;

        assertEquals("1 of 2 Ads", view.adsCountText.getText().toString());
        // Nine seconds pass the first 8 s ad, so the second one is on screen.
        play(9);
        assertEquals("2 of 2 Ads", view.adsCountText.getText().toString());
        assertEquals("Ad b", view.adsTitleText.getText().toString());
        // Both pre-roll ads are done, and the content runs again.
        play(9);
        assertTrue(activity.isPlaying());
        // The "end" break waits for the 30 s content, so up to 90 more seconds are allowed.
        for (int second = 0; second < 90 && !activity.events.contains(alladscompleted); second++) {
            play(1);
        }
        // c played last, so the media-less ad did not stop the break.
        assertEquals("Ad c", view.adsTitleText.getText().toString());
        assertTrue(posts.toString(), posts.containsAll(List.of("/a/complete", "/b/complete", "/c/complete")));
        assertTrue(activity.events.contains(alladscompleted));
    }

    @Test
    public void vmapSchedulesBreaksWithCountdownBeforeMidRoll() throws Exception {
        // The mid-roll offset is written with a fraction: 10 s of content.
        vmap(new String[] {"start", "pre"}, new String[] {"00:00:10.000", "mid"}, new String[] {"end", "post"});
        ExampleActivity activity = start("/vmap.xml");
        VastAdView view = activity.adsManager.vastLayout;

        // Compared as a set because the order of markers is not asserted. The mid-roll marker
        // drops the fraction, as TimeFormatter.format(10) gives "00:00:10".
        assertEquals(Set.of("start", "00:00:10", "end"), Set.copyOf(activity.adsManager.getMarkerShowAds()));
        List<Integer> countdown = new ArrayList<>();
        boolean midRollShownOverPausedContent = false;
        for (int second = 0; second < 90 && !activity.events.contains(alladscompleted); second++) {
            play(1);
            // Records the displayed number each second the overlay is up.
            if (view.beforeAdsContainer.getVisibility() == View.VISIBLE) {
                countdown.add(view.skipCountdown + 1);
            } else if (!countdown.isEmpty() && activity.adsManager.isPlayingAds() && !midRollShownOverPausedContent) {
                midRollShownOverPausedContent = !activity.isPlaying() && activity.getCurentTime() < 20000
                        && view.adsTitleText.getText().toString().equals("Ad mid");
            }
        }

        // Six visible seconds, counting 5 down to 0.
        assertEquals(List.of(5, 4, 3, 2, 1, 0), countdown);
        assertTrue(midRollShownOverPausedContent);
        // One content pause per break: pre, mid and post.
        assertEquals(3, activity.events.stream().filter(contentpauserequested::equals).count());
        assertEquals("Ad post", view.adsTitleText.getText().toString());
        // The content reached its clamped end before the post-roll.
        assertEquals(ExampleActivity.CONTENT_DURATION, activity.getCurentTime());
        assertTrue(activity.events.contains(alladscompleted));
        for (String ad : new String[] {"pre", "mid", "post"}) {
            assertTrue(ad + " in " + posts, posts.contains("/" + ad + "/thirdQuartile"));
        }
    }

    @Test
    public void trackingPostsFirstUrlOfEachEvent() throws Exception {
        // Adds a second start URL and an event name outside the list.
        files.put("/vast.xml", vast("t").replace("</TrackingEvents>", "<Tracking event=\"start\">" + base
                + "/t/again</Tracking><Tracking event=\"unknown\">" + base + "/t/unknown</Tracking></TrackingEvents>"));
        start("/vast.xml");
        play(10);

        // The list is exact. Only the first URL of start is posted, the unknown event never is,
        // and the quartiles arrive in order within 10 s.
        assertEquals(List.of("/t/start", "/t/firstQuartile", "/t/midpoint", "/t/thirdQuartile", "/t/complete"), posts);
    }

    @Test
    public void pauseAndResumeTheAd() throws Exception {
        files.put("/vast.xml", vast("p"));
        ExampleActivity activity = start("/vast.xml");
        VastAdView view = activity.adsManager.vastLayout;
        // Paused 2 s into the 8 s ad.
        play(2);

        activity.adsManager.pauseAds();
        long position = view.videoView.getCurrentPosition();
        play(2);
        // The position is unchanged after two more seconds, so the paused media did not advance.
        assertEquals(position, view.videoView.getCurrentPosition());
        activity.adsManager.resumeAds();
        play(1);

        assertTrue(view.videoView.isPlaying());
        // pause is recorded before resume, and both trackers were posted.
        assertTrue(activity.events.indexOf(pause) < activity.events.indexOf(resume));
        assertTrue(posts.containsAll(List.of("/p/pause", "/p/resume")));
    }

    @Test
    public void muteAndUnmute() throws Exception {
        files.put("/vast.xml", vast("m"));
        ExampleActivity activity = start("/vast.xml");
        VastAdView view = activity.adsManager.vastLayout;
        // One second in, so the ad is playing when muted.
        play(1);

        activity.adsManager.muteAds(true);
        assertEquals(0f, view.videoView.getVolume(), 0f);
        assertEquals(R.drawable.icon_mute, shadowOf(view.muteButton.getDrawable()).getCreatedFromResId());
        // muteAds(true) sets volume 0, shows the mute icon and reports mute last.
        assertEquals(mute, activity.events.get(activity.events.size() - 1));

        // Clicking the button toggles back: volume 1, unmute icon, unmute event.
        view.muteButton.performClick();
        assertEquals(1f, view.videoView.getVolume(), 0f);
        assertEquals(R.drawable.icon_unmute, shadowOf(view.muteButton.getDrawable()).getCreatedFromResId());
        assertEquals(unmute, activity.events.get(activity.events.size() - 1));
    }

    @Test
    public void skipOnlyOnceTheSkipOffsetHasPassed() throws Exception {
        files.put("/vast.xml", vast("s"));
        ExampleActivity activity = start("/vast.xml");
        VastAdView view = activity.adsManager.vastLayout;
        play(2);
        // At 2 s the 5 s offset has not passed, so clicks are refused.
        assertFalse(view.skipText.isEnabled());

        // Six seconds in, past the offset, the text drops its countdown and is enabled.
        play(4);
        assertEquals("Skip ad", view.skipText.getText().toString());
        assertTrue(view.skipText.isEnabled());
        view.skipText.performClick();
        // One more second lets the skip take effect.
        play(1);

        assertFalse(activity.adsManager.isPlayingAds());
        // Skipping ends the ads, posts the skipped tracker and resumes the content.
        assertTrue(activity.events.containsAll(List.of(skipped, alladscompleted)));
        assertTrue(posts.contains("/s/skipped"));
        assertTrue(activity.isPlaying());
    }

    @Test
    public void learnMoreOpensClickThrough() throws Exception {
        files.put("/vast.xml", vast("l"));
        ExampleActivity activity = start("/vast.xml");
        play(1);

        // Opens ClickThrough as an ACTION_VIEW intent, which Robolectric records instead of
        // starting.
        activity.adsManager.vastLayout.learnMoreText.performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(base + "/l/landing", opened.getDataString());
        assertTrue(activity.events.contains(clicked));
        assertTrue(posts.contains("/l/clicked"));
    }

    @Test
    public void releaseThenRequestAgain() throws Exception {
        files.put("/vast.xml", vast("r"));
        ExampleActivity activity = start("/vast.xml");
        play(3);

        // Release stops the ad, clears the markers and empties the ad view's container.
        activity.adsManager.releaseAds();
        assertFalse(activity.adsManager.isPlayingAds());
        assertTrue(activity.adsManager.getMarkerShowAds().isEmpty());
        assertEquals(0, activity.adsManager.vastLayout.adsContainer.getChildCount());
        // Eight more seconds would have passed the end of the 8 s ad, yet no complete event
        // follows.
        play(8);
        assertFalse(activity.events.contains(complete));

        posts.clear();
        // The same manager requests again from the start.
        activity.adsManager.requestAds();
        activity.adsManager.vastLayout.requestThread.join();
        play(3);
        assertTrue(activity.adsManager.isPlayingAds());
        // After 3 s of a fresh play, only start and the 2 s firstQuartile were posted. The exact
        // list also shows that nothing from the released run arrived afterwards.
        assertEquals(List.of("/r/start", "/r/firstQuartile"), posts);
    }

    @Test
    public void mediaErrorSkipsTheAd() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(8000, 0);
            // The media fails 1.5 s into playback.
            info.scheduleErrorAtOffset(1500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        files.put("/vast.xml", vast("e"));
        ExampleActivity activity = start("/vast.xml");
        play(3);

        assertFalse(activity.adsManager.isPlayingAds());
        // The failed ad is reported as skipped first, then as playError, and the content resumes.
        assertTrue(activity.events.indexOf(skipped) < activity.events.indexOf(playError));
        assertTrue(posts.contains("/e/skipped"));
        assertTrue(activity.isPlaying());
    }
}
