// Stand-in for the ExoMedia listener of the same name (no served ExoMedia 4.x): only what this library calls.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {

    void onCompletion();
}
