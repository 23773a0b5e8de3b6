/*
 * Exercises the home screen that starts, joins and hands off meetings, checking what it stores in
 * preferences and which activity it launches with which extras. Each test builds the home activity
 * through the base class, mostly against a local cloud server, and takes the launched intent with
 * awaitStarted. When a test needs the running GLPlayer, for instance to see which leave dialog a
 * moderator or an attendee gets, the intent is opened with play.
 */
package com.seltedor.panacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.seltedor.panacastlib.GLPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PanacastActivityTest extends PanacastTestCase {

    @Test
    public void homeShowsTheUserAndLogsOut() {
        signIn("ann@example.com");
        PanacastActivity home = home(null);
        assertEquals("ann@example.com", ((TextView) home.findViewById(R.id.txtUserID)).getText().toString());

        // Logging out clears the stored user, starts StartingActivity and finishes home.
        home.findViewById(R.id.btnLogout).performClick();
        assertNull(prefs().getRejoinUserID());
        assertEquals(StartingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void startMeetingRunsThePlayerAsModerator() throws Exception {
        startCloud();
        signIn("ann@example.com");
        PanacastActivity home = home(null);
        home.findViewById(R.id.btnStartMeeting).performClick();
        Intent player = awaitStarted(home);

        assertEquals(GLPlayer.class.getName(), player.getComponent().getClassName());
        String confId = prefs().getRejoinConferenceID();
        assertTrue(player.getStringExtra("url").startsWith("rtsp://127.0.0.1/conference/" + confId + "/" + prefs().getSessionID()));
        assertEquals(player.getStringExtra("url"), prefs().getRtspUrl());
        // The audio parameters are semicolon-separated: the host, two numeric fields, then 5004,
        // 5006 and the opus media type.
        assertTrue(player.getStringExtra("audioParams").matches("127\\.0\\.0\\.1;\\d+;\\d+;5004;5006;audio/opus"));
        assertEquals(R.layout.player_overlay_layout, player.getIntExtra("layoutId", 0));
        assertTrue(prefs().getIsConferenceOn());
        assertTrue(prefs().isRejoinUserModerator());

        GLPlayer glPlayer = play(player);
        assertEquals(View.VISIBLE, glPlayer.findViewById(R.id.btnInvite).getVisibility());
        glPlayer.findViewById(R.id.btnLeave).performClick();
        // A moderator's leave asks to end the meeting, whereas an attendee's leave, tested below,
        // asks to leave the conference.
        assertEquals("End Meeting", latestDialogTitle());

        // Delivering the player's result back to home clears the rejoin conference ID.
        shadowOf(home).receiveResult(player, Activity.RESULT_OK, new Intent());
        assertNull(prefs().getRejoinConferenceID());
    }

    @Test
    public void joinedMeetingRunsThePlayerAsAttendee() throws Exception {
        startCloud();
        GLPlayer attendee = play(awaitStarted(home(joinLink(meetingStartedByAnother()).putExtra("userID", "invitee@1"))));
        assertFalse(prefs().isRejoinUserModerator());
        assertEquals("invitee@1", prefs().getRejoinUserID());
        attendee.findViewById(R.id.btnLeave).performClick();
        assertEquals("Leave Conference", latestDialogTitle());
    }

    @Test
    public void joiningAnEndedMeetingSaysSo() throws Exception {
        startCloud();
        // Conference 999 was never started on the fresh server; home reports it as over and starts
        // nothing.
        PanacastActivity joining = home(joinLink("999").putExtra("userID", "invitee@1"));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Join Meeting", latestDialogTitle());
        assertEquals("The meeting is over", latestDialogMessage());
        assertNull(shadowOf(joining).peekNextStartedActivity());
    }

    @Test
    public void tappedCameraStartsAMeetingWithIt() throws Exception {
        startCloud("QA523Z=Lobby");
        signIn("ann@example.com");
        // The tag's first letter is read as Q, as GLListener does
        GLPlayer glPlayer = play(awaitStarted(home(cameraLink("xa523z"))));
        // The lower-case tag xa523z comes out as QA523Z, with its first letter set to Q and the
        // rest upper-cased.
        assertEquals("QA523Z", prefs().getPodID());
        assertEquals("Lobby", ((TextView) glPlayer.findViewById(R.id.txtUserName)).getText().toString());
    }

    @Test
    public void tappedCameraThatCannotJoinIsRefused() throws Exception {
        // Each camera spec adds a state after its alias; every case, including an unknown ID, must
        // raise its own titled dialog and launch nothing.
        startCloud("QC222Z=Hall:disconnected", "QD333Z=Desk:busy");
        String[][] cases = {
                {"QC222Z", "Camera Disconnected"}, {"QD333Z", "Camera Being Used"}, {"QZ999Z", "Invalid Camera Id"}};
        for (String[] c : cases) {
            // The reset makes the await wait for this case's dialog instead of seeing the previous
            // case's dialog.
            ShadowAlertDialog.reset();
            PanacastActivity home = home(cameraLink(c[0]));
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(c[1], latestDialogTitle());
            assertNull(shadowOf(home).peekNextStartedActivity());
        }
    }

    @Test
    public void securedCameraGoesThroughButtonPress() throws Exception {
        startCloud("QB111Z=Board:button");
        signIn("ann@example.com");
        PanacastActivity home = home(cameraLink("QB111Z"));
        Intent check = awaitStarted(home);
        assertEquals(ButtonPress.class.getName(), check.getComponent().getClassName());
        assertEquals("QB111Z", check.getStringExtra(Consts.POD_ID_EXTRA));
        assertEquals("127.0.0.1", check.getStringExtra(Consts.CONFERENCE_MGR_EXTRA));

        // A cancelled press check with the expired error code makes home show a security dialog
        // and start nothing.
        shadowOf(home).receiveResult(check, Activity.RESULT_CANCELED, new Intent().putExtra("errorCode", Consts.BUTTON_PRESSED_EXPIRED));
        assertEquals("Security Check", latestDialogTitle());
        assertNull(shadowOf(home).peekNextStartedActivity());

        // A successful check returning the camera ID goes on to start the player with that camera
        // saved.
        shadowOf(home).receiveResult(check, Activity.RESULT_OK, new Intent().putExtra(Consts.POD_ID_EXTRA, "QB111Z"));
        assertEquals(GLPlayer.class.getName(), awaitStarted(home).getComponent().getClassName());
        assertEquals("QB111Z", prefs().getPodID());
    }

    @Test
    public void demoPlaysAndStops() {
        // The host serves the stream, and its GL thread prepares the player once the surface exists
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Consts.DEMO_URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final MediaPlayer[] created = new MediaPlayer[1];
        // The create listener captures the MediaPlayer that the player builds, so the test can
        // prepare it by hand.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = mediaPlayer);
        signIn("ann@example.com");
        PanacastActivity home = home(null);
        home.findViewById(R.id.txtPlayDemo).performClick();
        Intent demo = shadowOf(home).getNextStartedActivity();
        assertTrue(demo.getBooleanExtra("isDemo", false));
        assertEquals(Consts.DEMO_URL, demo.getStringExtra("url"));
        assertEquals(R.layout.demo_overlay_layout, demo.getIntExtra("layoutId", 0));

        GLPlayer glPlayer = play(demo);
        created[0].prepareAsync();
        // Idling the main looper lets the asynchronous prepare finish, after which playback is
        // expected to run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(created[0].isPlaying());
        assertFalse(glPlayer.isFinishing());
        // Stopping the demo finishes the player with RESULT_OK.
        glPlayer.findViewById(R.id.btnStop).performClick();
        assertTrue(glPlayer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(glPlayer).getResultCode());
    }

    @Test
    public void cameraIdRule() {
        // QA523Z passes, while a five-character ID, an ID with a hyphen and null all fail.
        assertTrue(PanacastActivity.isValidPodID("QA523Z"));
        assertFalse(PanacastActivity.isValidPodID("QA523"));
        assertFalse(PanacastActivity.isValidPodID("QA-23Z"));
        assertFalse(PanacastActivity.isValidPodID(null));
    }
}
