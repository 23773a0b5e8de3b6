/*
 * Exercises the GLPlayer view controls through the GLCamera behind its PTZSurfaceView: drag,
 * fling, double tap, pinch, remote keys, rotation and zoom limits, plus start-up errors and a
 * player with no listener. Each meeting test starts the cloud and a meeting, then finds the camera
 * by searching the window's view tree. It feeds synthetic MotionEvents or KeyEvents straight to
 * the activity and reads scale, look-at point and velocity back from the camera.
 */
package com.seltedor.panacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.seltedor.panacastlib.GLCamera;
import com.seltedor.panacastlib.GLPlayer;
import com.seltedor.panacastlib.PTZSurfaceView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GLPlayerTest extends PanacastTestCase {
    /**
     * Tolerance for the float comparisons of scale, position and velocity.
     */
    private static final float DELTA = 1e-4f;

    private static PTZSurfaceView surface(View v) {
        // Depth-first search that returns the first PTZSurfaceView, or null if there is none. The
        // loop condition exits at once for a view that is not a ViewGroup.
        if (v instanceof PTZSurfaceView) return (PTZSurfaceView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            PTZSurfaceView found = surface(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static GLCamera camera(GLPlayer glPlayer) {
        return surface(glPlayer.getWindow().getDecorView()).getCamera();
    }

    private static void touch(GLPlayer glPlayer, long down, long at, int action, float x, float y) {
        // Every event of one gesture shares the same down time. The trailing 0 is the meta state.
        glPlayer.onTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    private static void twoFingers(GLPlayer glPlayer, long down, long at, int action, float x0, float x1) {
        // The second pointer gets id 1 so the two fingers stay distinct. Both sit at y 200, so
        // only their horizontal spread changes.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = x0;
        coords[1].x = x1;
        coords[0].y = coords[1].y = 200;
        // The arguments after coords are meta state, button state, x and y precision of 1, then
        // device id, edge flags, source and flags, all zero.
        glPlayer.onTouchEvent(MotionEvent.obtain(down, at, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void panFlingAndDoubleTap() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        GLCamera camera = camera(glPlayer);
        float fitted = camera.getScale();
        // The starting scale fits the view to the screen: the screen width divided by 2667.
        assertEquals(glPlayer.getResources().getDisplayMetrics().widthPixels / 2667f, fitted, DELTA);

        // Dragged 100 px left and 20 px up, twice: the view moves by the distance over the scale
        long t = SystemClock.uptimeMillis();
        touch(glPlayer, t, t, MotionEvent.ACTION_DOWN, 200, 300);
        touch(glPlayer, t, t + 20, MotionEvent.ACTION_MOVE, 100, 280);
        touch(glPlayer, t, t + 40, MotionEvent.ACTION_MOVE, 0, 260);
        // Each move is divided by the scale and truncated to an int before it is added. For
        // example, at a fitted scale of 0.5, each 100 px step moves 200 units, so two steps move
        // 400. A drag to the left and up gives positive look-at values.
        assertEquals(2 * (int) (100 / fitted), camera.getLookAtX(), DELTA);
        assertEquals(2 * (int) (20 / fitted), camera.getLookAtY(), DELTA);
        // Lifted while moving: a fling to the left keeps panning right
        touch(glPlayer, t, t + 50, MotionEvent.ACTION_UP, -100, 260);
        assertTrue(camera.getVelocityX() < 0);

        t += 1000;
        // Two taps at the same spot, 100 ms apart and each held 30 ms, make a double tap.
        for (int tap = 0; tap < 2; tap++) {
            touch(glPlayer, t + 100 * tap, t + 100 * tap, MotionEvent.ACTION_DOWN, 160, 200);
            touch(glPlayer, t + 100 * tap, t + 100 * tap + 30, MotionEvent.ACTION_UP, 160, 200);
        }
        // The double tap sets the scale to the screen height over 261, recentres the view and
        // stops the fling from before.
        assertEquals(glPlayer.getResources().getDisplayMetrics().heightPixels / 261f, camera.getScale(), DELTA);
        assertEquals(0, camera.getLookAtX(), DELTA);
        assertEquals(0, camera.getVelocityX(), DELTA);
    }

    @Test
    public void pinchZooms() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        GLCamera camera = camera(glPlayer);
        // Scale 1 makes the pinch ratio read straight off the camera.
        camera.setScale(1f);
        long t = SystemClock.uptimeMillis();
        touch(glPlayer, t, t, MotionEvent.ACTION_DOWN, 100, 200);
        // The index of the second finger is packed into the action's pointer-index bits, as
        // Android expects for ACTION_POINTER_DOWN.
        twoFingers(glPlayer, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        // The zoom starts at the first step (240 px apart) and follows the spread from there
        for (int step = 1; step <= 7; step++) {
            twoFingers(glPlayer, t, t + 10 + 20 * step, MotionEvent.ACTION_MOVE, 100 - 20 * step, 300 + 20 * step);
        }
        // At step 1 the fingers are 80 and 320, so 240 apart. At step 7 they are -40 and 440, so
        // 480 apart. The scale therefore ends at 1 × 480 / 240 = 2.
        assertEquals(480f / 240f, camera.getScale(), DELTA);
    }

    @Test
    public void remoteControlKeysPanAndZoom() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        GLCamera camera = camera(glPlayer);
        camera.setScale(1f);
        // Each row holds a key code followed by the expected look-at x and y after that key. At
        // scale 1 one key moves 25 units, and positions add up, so the second and fourth keys undo
        // the move before them.
        int[][] keys = {{19, 0, -25}, {20, 0, 0}, {21, -25, 0}, {22, 0, 0}};
        for (int[] k : keys) {
            // onKeyDown must return true to show the key was handled.
            assertTrue(glPlayer.onKeyDown(k[0], new KeyEvent(KeyEvent.ACTION_DOWN, k[0])));
            assertEquals(k[1], camera.getLookAtX(), DELTA);
            assertEquals(k[2], camera.getLookAtY(), DELTA);
        }
        // One press of this key multiplies the scale by 1.05. Two presses of the next divide it by
        // 1.05 twice, leaving 1/1.05.
        glPlayer.onKeyDown(168, new KeyEvent(KeyEvent.ACTION_DOWN, 168));
        assertEquals(1.05f, camera.getScale(), DELTA);
        glPlayer.onKeyDown(169, new KeyEvent(KeyEvent.ACTION_DOWN, 169));
        glPlayer.onKeyDown(169, new KeyEvent(KeyEvent.ACTION_DOWN, 169));
        assertEquals(1 / 1.05f, camera.getScale(), DELTA);
    }

    @Test
    public void rotationRefitsOnlyAZoomedOutView() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        GLCamera camera = camera(glPlayer);
        // The view is still at its fitted scale, so turning to landscape gives the long side as
        // the camera height and refits the scale to it.
        RuntimeEnvironment.setQualifiers("+land");
        glPlayer.onConfigurationChanged(glPlayer.getResources().getConfiguration());
        int longSide = glPlayer.getResources().getDisplayMetrics().widthPixels;
        assertTrue(camera.isLandscape());
        assertEquals(longSide, camera.getCameraHeight(), DELTA);
        assertEquals(longSide / 2667f, camera.getScale(), DELTA);

        // At scale 3 the view is zoomed in, so turning back to portrait leaves the scale as it was
        // set.
        camera.setScale(3f);
        RuntimeEnvironment.setQualifiers("+port");
        glPlayer.onConfigurationChanged(glPlayer.getResources().getConfiguration());
        assertEquals(3f, camera.getScale(), DELTA);
    }

    @Test
    public void zoomStaysWithinItsBounds() throws Exception {
        startCloud();
        GLCamera camera = camera(startMeetingFromHome());
        // setScale clamps its input: 100 is cut to the maximum of 6, and 0 is raised to the fitted
        // scale, which is the camera height over 2667.
        camera.setScale(100f);
        assertEquals(6f, camera.getScale(), DELTA);
        camera.setScale(0f);
        assertEquals(camera.getCameraHeight() / 2667f, camera.getScale(), DELTA);
    }

    @Test
    public void emptyUrlOrUnreadableFileIsAnError() {
        // Each case pairs a url with the errorCode expected for it: first an empty url, then a
        // file path that cannot be read. Only create() runs, because the activity finishes during
        // it.
        String[][] cases = {{"", "4"}, {"/no/such/video.mp4", "5"}};
        for (String[] c : cases) {
            Intent intent = new Intent().putExtra("url", c[0]).putExtra("glListener", new GLDemoListener());
            GLPlayer glPlayer = Robolectric.buildActivity(GLPlayer.class, intent).create().get();
            assertTrue(glPlayer.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(glPlayer).getResultCode());
            assertEquals(Integer.parseInt(c[1]), shadowOf(glPlayer).getResultIntent().getIntExtra("errorCode", 0));
        }
    }

    @Test
    public void playerWithoutAListenerRunsAndCloses() {
        // The player gets only a url and no glListener. It must still play, take an audio source,
        // and go through pause, stop and destroy.
        GLPlayer glPlayer = play(new Intent().putExtra("url", "rtsp://127.0.0.1:8554/live"));
        glPlayer.setAudioSource("com.seltedor.panacastlib.speaker");
        playerController().pause().stop().destroy();
        assertTrue(glPlayer.isDestroyed());
    }
}
