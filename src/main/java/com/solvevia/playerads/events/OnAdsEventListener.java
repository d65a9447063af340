/*
 * One callback carries every event type, and the receiver switches on event.getType().
 */
package com.solvevia.playerads.events;

/**
 * Implemented by the app: receives every ad event.
 */
public interface OnAdsEventListener {

    void onAdsEventListener(AdsEvent event);
}
