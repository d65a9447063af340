package com.solvevia.playerads.manager;

import com.solvevia.playerads.events.OnAdsEventListener;

import java.util.List;

/**
 * Ad playback controls bound to one player. Set the request URL before requestAds, or a
 * linkRequestEmpty event is reported instead of a load.
 */
public interface ISHAdsManager {

    /**
     * @desc Start loading Ad
     */
    void requestAds();

    /**
     * @desc Start loading Ad
     */
    void requestAds(boolean autoPlay);

    void resumeAds();

    void pauseAds();

    void muteAds(boolean mute);

    void skipAds();

    /**
     * Resets the ad view; the view stays attached, so requestAds can be called again afterwards.
     */
    void releaseAds();

    /**
     * @desc Call before requestAds();
     */
    void setUrlRequest(String urlRequest);

    boolean isPlayingAds();

    /**
     * @desc Change callback to get all the events
     */
    void setOnAdsEventListener(OnAdsEventListener onAdsEventListener);

    /**
     * @desc Get list of markers of the ads
     */
    List<String> getMarkerShowAds();
}
