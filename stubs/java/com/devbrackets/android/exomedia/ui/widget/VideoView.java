// Stand-in for ExoMedia 4's VideoView (no served ExoMedia 4.x): only the members this library calls.
// A plain View that plays the media through android.media.MediaPlayer and draws no picture.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends View {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    private float volume = 1f;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    public VideoView(Context context) {
        super(context);
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            // ExoMedia passes its own exception types carrying the failure, while this stub wraps
            // every MediaPlayer error in a plain Exception with only what and extra.
            return reportError(new Exception("MediaPlayer error " + what + ", " + extra));
        });
    }

    private boolean reportError(Exception e) {
        return onErrorListener != null && onErrorListener.onError(e);
    }

    /**
     * Loads the media and prepares it; the prepared listener is called when it is ready. A source
     * that cannot be set is reported to the error listener, on the next turn of the UI thread.
     */
    public void setVideoURI(Uri uri) {
        reset();
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            post(() -> reportError(e));
        }
    }

    public void start() {
        // A start before the media is prepared is dropped here, whereas ExoMedia's view remembers
        // the request and plays once preparation ends.
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (prepared) {
            mediaPlayer.pause();
        }
    }

    public void stopPlayback() {
        if (prepared) {
            mediaPlayer.stop();
            prepared = false;
        }
    }

    public void reset() {
        mediaPlayer.reset();
        prepared = false;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        mediaPlayer.setVolume(volume, volume);
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Like ExoMedia's view, it releases its player once taken off the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        prepared = false;
        mediaPlayer.release();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
