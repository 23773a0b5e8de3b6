/*
 * Callback contract a host supplies to a GLPlayer. It covers activity lifecycle hooks, results,
 * new intents and back presses, plus player events: broadcasts, playback ticks, surface creation,
 * packet status, clicks, audio route changes, recording time, touches and decode start. Most
 * methods receive the GLPlayer involved.
 */
package com.seltedor.panacastlib;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public interface GLEventListener {
    void handleActivityResult(GLPlayer currentPlayer, int requestCode, int resultCode, Intent data);
    void handleOnDestroy(GLPlayer currentPlayer);
    void handleOnPause(GLPlayer currentPlayer);
    void handleOnResume(GLPlayer currentPlayer);
    void handleOnNewIntent(GLPlayer currentPlayer, Intent intent);
    void hookListeners(View hookedLayout, GLPlayer player);
    void handleBackPressed(GLPlayer glPlayer);
    void handleBroadcastEvent(Context context, Intent intent, GLPlayer glPlayer);
    void handlePlaybackTick(int time, GLPlayer glPlayer);
    void handleSurfaceCreate(GLPlayer glPlayer);
    void handlePacketStatusUpdate(GLPlayer glPlayer, int status);
    void handleOnClickEvent(View v, GLPlayer glPlayer);
    void handleAudioSourceChange(String source);
    void handleRecordingTimeUpdate();
    void handleScreenTouch(boolean isTouched);
    void handleDecodeStart();
}
