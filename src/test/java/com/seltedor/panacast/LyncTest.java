/*
 * Covers meetings joined with the Lync flag set, where the audio button hands off to the package
 * in LYNC and ServiceFloating shows an icon that leads back. installLync() registers a launchable
 * activity and recent usage stats for that package. Without them, the first click opens the
 * usage-access settings; with them, the click launches the package. The last test drives the
 * floating icon's window view with raw touch events.
 */
package com.seltedor.panacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.seltedor.panacastlib.GLPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class LyncTest extends PanacastTestCase {
    private static final String LYNC = "com.microsoft.office.lync15";

    private void installLync() {
        // A main activity plus a launcher filter makes the package show up as a launchable app.
        ComponentName main = new ComponentName(LYNC, LYNC + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        long now = System.currentTimeMillis();
        // Adds a yearly usage entry for the package, first seen a minute ago and last used a
        // second ago.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_YEARLY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(LYNC)
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build());
    }

    /** Joins a meeting from a Lync join link (mode=1), as StartingActivity hands it on. */
    private GLPlayer joinLyncMeeting() {
        // The Lync flag is saved before the join link is handed to home, so the meeting the link
        // starts is in that mode.
        String confId = meetingStartedByAnother();
        prefs().saveIsLyncConf(true);
        return play(awaitStarted(home(joinLink(confId))));
    }

    @Test
    public void lyncMeetingHandsAudioToLync() throws Exception {
        startCloud();
        GLPlayer glPlayer = joinLyncMeeting();
        // In this mode the audio button shows the lync icon, and the invite and leave buttons are
        // hidden.
        assertEquals(R.drawable.lync_icon, imageOf(glPlayer, R.id.btnMute));
        assertEquals(View.GONE, glPlayer.findViewById(R.id.btnInvite).getVisibility());
        assertEquals(View.GONE, glPlayer.findViewById(R.id.btnLeave).getVisibility());

        // Without usage access, its settings are opened
        glPlayer.findViewById(R.id.btnMute).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(glPlayer).getNextStartedActivity().getAction());

        installLync();
        // With the package installed and recently used, the same click launches it and also starts
        // ServiceFloating.
        glPlayer.findViewById(R.id.btnMute).performClick();
        assertEquals(LYNC, shadowOf(glPlayer).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(ServiceFloating.class.getName(), shadowOf(glPlayer).getNextStartedService().getComponent().getClassName());

        // The microphone is muted on the device
        glPlayer.findViewById(R.id.btnMic).performClick();
        // The mic button mutes the device microphone through AudioManager.
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        assertEquals(R.drawable.btn_mute_mic, imageOf(glPlayer, R.id.btnMic));
    }

    @Test
    public void meetingStartedHereAfterALyncOneIsNotLync() throws Exception {
        startCloud();
        // After a Lync meeting ends, a meeting started from home must not keep the mode: leave is
        // visible and the speaker icon is back.
        joinLyncMeeting();
        playerController().pause().stop().destroy();
        GLPlayer next = startMeetingFromHome();
        assertEquals(View.VISIBLE, next.findViewById(R.id.btnLeave).getVisibility());
        assertEquals(R.drawable.btn_unmute_spkr, imageOf(next, R.id.btnMute));
    }

    @Test
    public void floatingIconIsDraggedOrTappedToReturn() {
        // create() adds the icon to the window manager, and the first view registered there is
        // taken as the icon.
        ServiceController<ServiceFloating> controller = Robolectric.buildService(ServiceFloating.class).create();
        View icon = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().get(0);
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 50 px move right and 30 px down is saved at once: x becomes 50 and y becomes 130.
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        assertEquals(50, prefs().getFloatingIconX());
        assertEquals(130, prefs().getFloatingIconY());

        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
        // A click that ends a drag keeps the service running. A tap with no movement stops it and
        // opens StartingActivity.
        icon.performClick();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 40, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
        icon.performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(StartingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
