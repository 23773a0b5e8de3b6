/*
 * Drives the ButtonPress activity, which waits for the button on a camera to be pressed and then
 * finishes with a result. A press can arrive as a broadcast or be found by polling the cloud. If
 * no press comes within thirty seconds, the activity ends cancelled. check() starts the cloud and
 * builds the activity, and assertResult() reads the result code, the errorCode extra and the pod
 * id the activity set.
 */
package com.seltedor.panacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ButtonPressTest extends PanacastTestCase {

    private ButtonPress check(String podId) throws Exception {
        startCloud("QB111Z=Board:button");
        // The intent carries the camera, the conference manager host, the user and the moderator
        // flag that the activity reads on start.
        Intent intent = new Intent().putExtra(Consts.POD_ID_EXTRA, podId).putExtra(Consts.CONFERENCE_MGR_EXTRA, "127.0.0.1")
                .putExtra(Consts.USER_ID_EXTRA, "ann@example.com").putExtra(Consts.IS_MODERATOR_EXTRA, true);
        return Robolectric.buildActivity(ButtonPress.class, intent).setup().get();
    }

    private static void assertResult(ButtonPress a, int resultCode, int errorCode) {
        assertTrue(a.isFinishing());
        assertEquals(resultCode, shadowOf(a).getResultCode());
        // 99 is the default getIntExtra returns when the activity set no errorCode.
        assertEquals(errorCode, shadowOf(a).getResultIntent().getIntExtra("errorCode", 99));
        assertEquals("QB111Z", shadowOf(a).getResultIntent().getStringExtra(Consts.POD_ID_EXTRA));
    }

    /** Threads of scheduled pools, idle or running a task. */
    private static long schedulerThreads() {
        // Counts live threads that have a ScheduledThreadPoolExecutor frame anywhere on their
        // stack. Comparing the count before and after a check shows whether its pools were shut
        // down.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor"))).count();
    }

    @Test
    public void pressReportedByBroadcast() throws Exception {
        long threadsBefore = schedulerThreads();
        ButtonPress a = check("QB111Z");
        assertEquals("Please press the button on top of the camera.", ShadowToast.getTextOfLatestToast());
        // A press reported for a different camera must be ignored. Idling the main looper lets the
        // receiver run before the assert.
        app.sendBroadcast(new Intent(Consts.BROADCAST_ACTION).putExtra(Consts.BUTTON_PRESS, "QA523Z"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());

        app.sendBroadcast(new Intent(Consts.BROADCAST_ACTION).putExtra(Consts.BUTTON_PRESS, "QB111Z"));
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(a, Activity.RESULT_OK, Consts.BUTTON_PRESSED_OK);
        // The check's timer and poll threads end with it
        await(() -> schedulerThreads() == threadsBefore);
    }

    @Test
    public void pressFoundByPollingTheCamera() throws Exception {
        ButtonPress a = check("QB111Z");
        // The activity must still be open after 1.5 s with no press. Then a press is made on the
        // cloud side, which the activity finds by polling, and await waits until it finishes.
        Thread.sleep(1500);
        assertFalse("a camera never pressed", a.isFinishing());
        cloud.pressButton("QB111Z");
        await(a::isFinishing);
        assertResult(a, Activity.RESULT_OK, Consts.BUTTON_PRESSED_OK);
    }

    @Test
    public void noPressFailsAfterThirtySeconds() throws Exception {
        ButtonPress a = check("QB111Z");
        // At 28 s, just short of the thirty-second limit, the activity is still open. The await
        // then covers the remaining time until it expires.
        Thread.sleep(28000);
        assertFalse(a.isFinishing());
        await(a::isFinishing);
        assertResult(a, Activity.RESULT_CANCELED, Consts.BUTTON_PRESSED_EXPIRED);
    }
}
