/*
 * Player event listener that ignores every event except a click on the stop button, which
 * terminates the player. It is Parcelable but carries no state: writeToParcel writes nothing and
 * the Parcel constructor reads nothing, so the two stay in step and any parcelled copy behaves
 * like a new one.
 */
package com.seltedor.panacast;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.seltedor.panacastlib.GLEventListener;
import com.seltedor.panacastlib.GLPlayer;

class GLDemoListener implements GLEventListener, Parcelable {
    private static final String TAG = GLDemoListener.class.getSimpleName();

    /**
     * Required by Parcelable to rebuild instances; each call returns a fresh stateless listener.
     */
    public static final Parcelable.Creator<GLDemoListener> CREATOR = new Parcelable.Creator<GLDemoListener>() {
        public GLDemoListener createFromParcel(Parcel in) {
            return new GLDemoListener(in);
        }

        public GLDemoListener[] newArray(int size) {
            return new GLDemoListener[size];
        }
    };

    public GLDemoListener(Parcel in) {
    }

    public GLDemoListener() {
    }

    @Override
    public void handleScreenTouch(boolean shouldShow) {
    }

    @Override
    public void handleBroadcastEvent(Context context, Intent intent, GLPlayer glPlayer) {

    }

    @Override
    public void handleDecodeStart() {

    }

    @Override
    public void handlePacketStatusUpdate(GLPlayer glPlayer, int lost) {

    }

    /**
     * Only logs, so this listener adds no back-button handling of its own.
     */
    @Override
    public void handleBackPressed(GLPlayer glPlayer) {
        Log.d(TAG, "handleBackPressed: ignoring");
    }

    @Override
    public void handleRecordingTimeUpdate() {
    }

    @Override
    public void handlePlaybackTick(int currentPosition, GLPlayer glPlayer) {
    }

    @Override
    public void handleSurfaceCreate(GLPlayer glPlayer) {
    }

    @Override
    public void handleOnResume(GLPlayer glPlayer) {

    }

    @Override
    public void handleOnPause(GLPlayer glPlayer) {

    }

    @Override
    public void handleOnDestroy(GLPlayer glPlayer) {

    }

    @Override
    public void handleOnClickEvent(View v, GLPlayer glPlayer) {
        // Only R.id.btnStop is acted on; clicks from any other view fall through the switch
        // untouched.
        switch (v.getId()) {
            case R.id.btnStop:
                Log.d(TAG, "onClick: stopping");
                glPlayer.terminate(false);
                break;
        }
    }

    @Override
    public void handleOnNewIntent(GLPlayer glPlayer, Intent intent) {
    }

    @Override
    public void hookListeners(View hookedLayout, GLPlayer glPlayer) {
        // The player, not this listener, is set as the button's click handler; handleOnClickEvent
        // checks for this same R.id.btnStop.
        final Button btnStop = (Button) hookedLayout.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(glPlayer);
    }

    @Override
    public void handleActivityResult(GLPlayer glPlayer, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void handleAudioSourceChange(String audioSource) {

    }

    /**
     * Zero means the parcelled form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
