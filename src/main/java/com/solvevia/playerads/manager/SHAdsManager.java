/*
 * Drives ad playback for a host player by wrapping one VastAdView, placed full-size in the
 * player's ads container. The constructor first loads the native APIRequest library. If that
 * fails, it reports loadError and returns with no fields set, so no view is ever built and the
 * playback calls do nothing. Otherwise a URL, from the constructor or setUrlRequest, lets
 * requestAds start a load on a background thread. Pause, resume, skip, mute and release pass
 * straight to the view, and the listener is kept both here and on the view.
 */
package com.solvevia.playerads.manager;

import ads.vast.player.VastAdView;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import app.vast.model.AdsModel;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SHAdsManager implements ISHAdsManager {

    public Context context;
    public String urlRequest;
    public OnAdsEventListener onAdsEventListener;
    public FrameLayout adsGroupContainer;
    public VastAdView vastLayout;
    public IPlayer iPlayer;

    public SHAdsManager(Context context, IPlayer iPlayer, OnAdsEventListener onAdsEventListener) {
        // With an empty URL, requestAds reports linkRequestEmpty until setUrlRequest supplies one.
        this(context, "", iPlayer, onAdsEventListener);
    }

    public SHAdsManager(Context context, String urlRequest, IPlayer iPlayer, OnAdsEventListener onAdsEventListener) {
        try {
            System.loadLibrary("APIRequest");
        } catch (Exception | UnsatisfiedLinkError ex) {
            if (onAdsEventListener != null) {
                onAdsEventListener.onAdsEventListener(new AdsEvent() {
                    @Override
                    public EventType getType() {
                        return EventType.loadError;
                    }

                    @Override
                    public AdsModel getAds() {
                        return null;
                    }
                });
            }

            return;
        }

        // The container comes only from the player, so without a player no view is built and
        // vastLayout stays null.
        if (iPlayer != null) {
            adsGroupContainer = iPlayer.getAdsContainer();
        }

        this.iPlayer = iPlayer;
        this.context = context;
        this.urlRequest = urlRequest;
        setOnAdsEventListener(onAdsEventListener);
        initAdsView();
    }

    private void initAdsView() {
        if (adsGroupContainer == null) {
            return;
        }

        // Keeps a second call from adding another view to the container.
        if (vastLayout != null) {
            return;
        }

        vastLayout = new VastAdView(context);
        vastLayout.player = iPlayer;
        vastLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        adsGroupContainer.addView(vastLayout);

        if (onAdsEventListener != null) {
            vastLayout.adsEventListener = onAdsEventListener;
        }
    }

    public void setUrlRequest(String urlRequest) {
        this.urlRequest = urlRequest;
    }

    public void requestAds() {
        requestAds(true);
    }

    public void requestAds(boolean playWhenReady) {


        if (TextUtils.isEmpty(urlRequest)) {
            if (onAdsEventListener != null) {
                AdsEvent event = new AdsEvent() {
                    @Override
                    public EventType getType() {
                        return EventType.linkRequestEmpty;
                    }

                    @Override
                    public AdsModel getAds() {
                        return null;
                    }
                };

                onAdsEventListener.onAdsEventListener(event);

            }
        } else {
            if (vastLayout != null) {
                vastLayout.adTagUrl = urlRequest;
                vastLayout.reset();
                // player is non-null here, because the view is only created after this same
                // iPlayer supplied a container.
                vastLayout.player.pause();
                try {
                    // Callbacks left from an earlier request are removed before the new load
                    // starts; any exception raised here is ignored so the load still starts.
                    vastLayout.adsContainer.removeCallbacks(vastLayout.checkAdsRunnable);
                    vastLayout.removeCallbacks(vastLayout.progressRunnable);
                } catch (Exception ignored) {
                }
                // load the ads on a background thread
                vastLayout.requestThread = new Thread(vastLayout.runableRequestAds, "ThreadRequestAds");
                vastLayout.requestThread.start();
            }
        }
    }

    public void resumeAds() {
        if (vastLayout != null && vastLayout.videoView != null) {
            // The tracking event is sent before playback resumes. Both this and pauseAds assume
            // numIndex points into currentAds.
            vastLayout.sendTrackingEvents(vastLayout.currentAds.get(vastLayout.numIndex), AdsEvent.EventType.resume);
            vastLayout.videoView.start();
        }
    }

    public void pauseAds() {
        if (vastLayout != null && vastLayout.videoView != null) {
            vastLayout.sendTrackingEvents(vastLayout.currentAds.get(vastLayout.numIndex), AdsEvent.EventType.pause);
            vastLayout.videoView.pause();
        }
    }

    public void skipAds() {
        if (vastLayout != null) {
            vastLayout.skipCurrentAd();
        }
    }

    public void releaseAds() {
        // reset is the same call requestAds makes before each load, and vastLayout is kept, so a
        // released manager can still request again.
        if (vastLayout != null) {
            vastLayout.reset();
        }
    }

    /**
     * Returns the keys of the view's adsByOffset map as a new list, in the map's iteration order,
     * or an empty list when there is no view or no map.
     */
    public List<String> getMarkerShowAds() {
        if (vastLayout != null) {
            Map<String, ?> adMarkers = vastLayout.adsByOffset;
            if (adMarkers == null) {
                return new CopyOnWriteArrayList<>();
            }
            return new ArrayList<>(adMarkers.keySet());
        }

        return new CopyOnWriteArrayList<>();
    }

    public boolean isPlayingAds() {
        if (vastLayout != null) {
            return vastLayout.adPlaying;
        }

        return false;
    }

    public OnAdsEventListener getOnAdsEventListener() {
        return onAdsEventListener;
    }

    public void setOnAdsEventListener(OnAdsEventListener onAdsEventListener) {
        // Also pushes the listener onto an existing view; when no view exists yet, initAdsView
        // copies it from the field once the view is created.
        if (vastLayout != null) {
            vastLayout.adsEventListener = onAdsEventListener;
        }

        this.onAdsEventListener = onAdsEventListener;
    }

    public void muteAds(boolean isMute) {
        if (vastLayout != null) {
            vastLayout.setMuted(isMute);
        }
    }
}
