/*
 * Simulates content playback without media. The position is derived from SystemClock.uptimeMillis,
 * which Robolectric advances when tests idle the main looper, so the content moves only with
 * simulated time. onCreate makes the container the whole screen, passes this activity to
 * SHAdsManager as both player and listener, and requests ads at once. The content starts only when
 * resume is called, which this listener does on contentresumerequested.
 */
package com.solvevia.playerads.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.manager.SHAdsManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host app's part: a simple content player of CONTENT_DURATION ms whose view is the ads
 * container, and the listener. It requests the ads of the tag URL in its intent extra "ads.url".
 */
public class ExampleActivity extends Activity implements IPlayer, OnAdsEventListener {

    public static final int CONTENT_DURATION = 30000;

    public FrameLayout adsContainer;
    public SHAdsManager adsManager;
    /**
     * The tests read and copy this list while callbacks append to it.
     */
    public final List<AdsEvent.EventType> events = new CopyOnWriteArrayList<>();
    /**
     * position holds the milliseconds played before the current run. playingSince is the uptime at
     * which that run began, or -1 while paused.
     */
    private int position;
    private long playingSince = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsContainer = new FrameLayout(this);
        setContentView(adsContainer);
        adsManager = new SHAdsManager(this, getIntent().getStringExtra("ads.url"), this, this);
        adsManager.requestAds();
    }

    @Override
    public void onAdsEventListener(AdsEvent event) {
        events.add(event.getType());
        System.out.println("content " + getCurentTime() + " ms: " + event.getType());
        // This is the only event that changes the content; all others are just recorded.
        if (event.getType() == AdsEvent.EventType.contentresumerequested) {
            resume();
        }
    }

    @Override
    public FrameLayout getAdsContainer() {
        return adsContainer;
    }

    @Override
    public void pause() {
        position = getCurentTime();
        playingSince = -1;
    }

    @Override
    public void resume() {
        // The guard keeps a second resume from restarting the run clock and dropping the time
        // already played.
        if (playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    @Override
    public int getCurentTime() {
        long played = playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince;
        // Clamped to the duration. For example, position 28000 plus 5000 ms played gives 30000,
        // not 33000.
        return (int) Math.min(position + played, CONTENT_DURATION);
    }

    @Override
    public int getDuration() {
        return CONTENT_DURATION;
    }

    @Override
    public void seekTo(int position) {
        this.position = position;
        // While playing, the run clock restarts from the new position; while paused, only position
        // changes.
        if (playingSince >= 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    @Override
    public boolean isPlaying() {
        // A clock that has reached CONTENT_DURATION counts as stopped even without pause.
        return playingSince >= 0 && getCurentTime() < CONTENT_DURATION;
    }
}
