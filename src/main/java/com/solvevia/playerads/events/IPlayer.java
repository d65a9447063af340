/*
 * ExampleActivity shows the contract. pause freezes getCurentTime, resume restarts it, and
 * isPlaying turns false once getDuration is reached.
 */
package com.solvevia.playerads.events;

import android.widget.FrameLayout;

/**
 * Implemented by the app: its content player, and the container the ads are shown in. Times are
 * in milliseconds.
 */
public interface IPlayer {

    FrameLayout getAdsContainer();

    void pause();

    void resume();

    int getCurentTime();

    int getDuration();

    void seekTo(int position);

    boolean isPlaying();
}
