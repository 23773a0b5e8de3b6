/*
 * Drives whole meetings under Robolectric against the local cloud server that startCloud starts,
 * checking both the app's saved preferences and the conference record that the server returns.
 * Most tests seed the server with optional camera ID=alias pairs. They then open a player through
 * startMeetingFromHome, startMeetingWithCamera or a join link and act on its buttons, dialogs or
 * broadcasts. The server's answers arrive as main-looper callbacks, so asynchronous steps are
 * waited out with await, which idles the main looper between polls. The base class holds only one
 * player controller, so a test here that opens a second player first pauses, stops and destroys
 * the earlier one.
 */
package com.seltedor.panacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cloud.CloudClient;
import com.seltedor.panacastlib.Constants;
import com.seltedor.panacastlib.GLPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MeetingTest extends PanacastTestCase {

    @Test
    public void moderatorEndsTheMeeting() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        // The ID is read right after the start because ending the meeting clears it, as the later
        // assertNull shows.
        String confId = prefs().getRejoinConferenceID();

        glPlayer.findViewById(R.id.btnLeave).performClick();
        // Confirming the end dialog ends the conference, so a later fetch of it returns the
        // server's 404 page instead of a record.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        await(glPlayer::isFinishing);
        // The player marks a deliberate exit by setting the leave extra on its result intent.
        assertTrue(shadowOf(glPlayer).getResultIntent().getBooleanExtra("leave", false));
        assertNull(prefs().getRejoinConferenceID());
        assertFalse(prefs().getIsConferenceOn());
        assertTrue(cloudConference(confId).contains("404 Not Found: conference is over"));
    }

    @Test
    public void attendeeLeavesTheMeeting() throws Exception {
        startCloud();
        String confId = meetingStartedByAnother();
        // The userID extra gives the joiner an ID distinct from the moderator's, so a substring
        // check on the fetched record shows whether the joiner is present.
        GLPlayer attendee = play(awaitStarted(home(joinLink(confId).putExtra("userID", "invitee@1"))));
        assertTrue(cloudConference(confId).contains("invitee@1"));

        attendee.findViewById(R.id.btnLeave).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        await(attendee::isFinishing);
        // After the leave, the attendee's ID no longer appears in the fetched record.
        assertFalse(cloudConference(confId).contains("invitee@1"));
    }

    @Test
    public void previousMeetingIsEndedOnTheNextStart() throws Exception {
        startCloud();
        String previous = meetingStartedByAnother();
        // What StartingActivity records when the user chooses End for a new meeting
        prefs().recordPreviousMeeting(previous, "127.0.0.1", "ann@example.com", true, prefs().getSessionID());

        startMeetingFromHome();
        // Starting a new meeting ends the recorded previous one and then clears its saved ID, so
        // waiting for null orders the check that follows.
        await(() -> prefs().getPrevConfID() == null);
        assertTrue(cloudConference(previous).contains("conference is over"));
    }

    @Test
    public void inviteCarriesLinkMeetingIdDialInAndPin() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        String confId = prefs().getRejoinConferenceID();
        // Extracts the audio bridge PIN from the conference JSON: the regex matches the whole text
        // and keeps only the digits, so ...\"audio_bridge_passcode\":\"4821\"... becomes 4821; if
        // the key is absent the text is left whole and the SMS comparison fails.
        String pin = cloudConference(confId).replaceAll(".*\"audio_bridge_passcode\":\"(\\d+)\".*", "$1");
        // startCloud binds port 0, so the real port is read back from the server's URL to build
        // the expected join link.
        String invite = "Please join http://127.0.0.1:" + Uri.parse(cloud.url()).getPort() + "/join?mid=" + confId
                + " OR dial +1-555-0100 pin# " + pin;

        glPlayer.findViewById(R.id.btnInvite).performClick();
        // Each tap on invite shows a new dialog, so the latest dialog is the one just opened; the
        // SMS choice starts a VIEW intent with the text in sms_body.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSms).performClick();
        Intent sms = shadowOf(glPlayer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(invite, sms.getStringExtra("sms_body"));

        glPlayer.findViewById(R.id.btnInvite).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEmail).performClick();
        Intent email = shadowOf(glPlayer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Instant PanaCast Meeting Invitation", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The email body is checked only for the meeting ID line, while the SMS text must match
        // exactly.
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Meeting ID: " + confId));
    }

    /**
     * Joins confId from a join link after saving a user with an empty last name and an ID that is
     * not an email address, the profile that the sign-in tests below expect to be asked to sign
     * in.
     */
    private GLPlayer guestInMeeting(String confId) {
        prefs().saveUserInformation("Invitee", "", "invitee@1");
        return play(awaitStarted(home(joinLink(confId))));
    }

    /**
     * Fills the guest login dialog and signs in; the saved rejoin user ID then becomes the entered
     * email in place of the guest ID.
     */
    private void signInFromLoginDialog() {
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) login.findViewById(R.id.txtMessage)).getText().toString().contains("guest login"));
        ((TextView) login.findViewById(R.id.txtFirstName)).setText("Bob");
        ((TextView) login.findViewById(R.id.txtLastName)).setText("Ray");
        ((TextView) login.findViewById(R.id.txtEmail)).setText("bob@example.com");
        login.findViewById(R.id.btnSignin).performClick();
        assertEquals("bob@example.com", prefs().getRejoinUserID());
    }

    @Test
    public void guestSignsInBeforeAddingACamera() throws Exception {
        startCloud();
        GLPlayer guest = guestInMeeting(meetingStartedByAnother());
        // A tapped camera's login, cancelled, leaves the invite's path as it is
        playerController().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("http://panacast.net/QB222Z")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();

        guest.findViewById(R.id.btnInvite).performClick();
        // Inviting a camera as a guest opens the login dialog first; the barcode scanner intent
        // starts only after signing in.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnInviteCamera).performClick();
        signInFromLoginDialog();
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(guest).getNextStartedActivity().getAction());
    }

    @Test
    public void guestSignsInThenAddsATappedCamera() throws Exception {
        // Seeds camera QB222Z with the alias Board so that the tapped tag resolves to a known
        // camera.
        startCloud("QB222Z=Board");
        String confId = meetingStartedByAnother();
        guestInMeeting(confId);
        // A guest's NFC tap raises the login dialog, and after sign-in the add prompt names the
        // camera from the tag's URL.
        playerController().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("http://panacast.net/QB222Z")));
        signInFromLoginDialog();
        assertEquals("Do you want to Add QB222Z", latestDialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The add is asynchronous, so the test polls the conference until its pod_id list holds
        // exactly this camera.
        await(() -> cloudConference(confId).contains("\"pod_id\":[\"QB222Z\"]"));
    }

    @Test
    public void tutorialCyclesAndOnceDismissedStaysOff() throws Exception {
        startCloud();
        // Turns the tutorial on; resetState turns it off for every other test.
        prefs().saveTutorialState(true);
        GLPlayer glPlayer = startMeetingFromHome();
        TextView message = glPlayer.findViewById(R.id.txtsMesg);
        // The hint text changes over time, and each await polls until the next hint appears in
        // turn.
        await(() -> message.getText().toString().equals("Single tap toggles menu"));
        await(() -> message.getText().toString().equals("Double tap for max zoom"));

        glPlayer.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.GONE, glPlayer.findViewById(R.id.layoutTutorial).getVisibility());
        assertFalse(prefs().getTutorialState());
        // Closes this player so that the next start builds a new one, which has to read the saved
        // off state.
        playerController().pause().stop().destroy();

        GLPlayer next = startMeetingFromHome();
        assertEquals(View.GONE, next.findViewById(R.id.layoutTutorial).getVisibility());
    }

    @Test
    public void camerasAddedOrRemovedByBroadcastAreAnnounced() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        String confId = prefs().getRejoinConferenceID();
        // ADD_REMOVE_POD true announces that the camera joined the conference named by the ID
        // extra, here the player's own.
        Intent added = new Intent(Constants.GLPLAYER_BROADCAST_ACTION).putExtra(Consts.ADD_REMOVE_POD, true)
                .putExtra(Consts.POD_ID_EXTRA, "QA523Z").putExtra(Consts.POD_ALIAS_EXTRA, "Lobby")
                .putExtra(Consts.CONFERENCE_ID_EXTRA, confId);
        app.sendBroadcast(added);
        // The broadcast is delivered on the main looper, so the looper is idled before the dialog
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Camera QA523Z is added to this meeting", latestDialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The same broadcast again changes nothing, so nothing is shown
        ShadowAlertDialog.reset();
        app.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A copy of the intent with ADD_REMOVE_POD false reports the same camera as removed.
        app.sendBroadcast(new Intent(added).putExtra(Consts.ADD_REMOVE_POD, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Camera Removed", latestDialogTitle());
    }

    @Test
    public void endedOrStoppedMeetingClosesThePlayer() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        String confId = prefs().getRejoinConferenceID();
        // An end notice for another conference ID leaves the player running; only the player's own
        // ID closes it and clears the rejoin ID.
        app.sendBroadcast(new Intent(Constants.GLPLAYER_BROADCAST_ACTION).putExtra(Consts.CONFERENCE_ENDED, "other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(glPlayer.isFinishing());
        app.sendBroadcast(new Intent(Constants.GLPLAYER_BROADCAST_ACTION).putExtra(Consts.CONFERENCE_ENDED, confId));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(glPlayer.isFinishing());
        assertNull(prefs().getRejoinConferenceID());
        playerController().pause().stop().destroy();

        GLPlayer stopped = startMeetingFromHome();
        String stoppedId = prefs().getRejoinConferenceID();
        // START_STOP_APP false for the current conference also closes the player, after which the
        // server lists no attendees.
        app.sendBroadcast(new Intent(Constants.GLPLAYER_BROADCAST_ACTION).putExtra(Consts.START_STOP_APP, false)
                .putExtra(Consts.CONFERENCE_ID_EXTRA, stoppedId));
        shadowOf(Looper.getMainLooper()).idle();
        await(stopped::isFinishing);
        assertTrue(cloudConference(stoppedId).contains("\"attendee_id\":[]"));
    }

    @Test
    public void resumedMeetingReconcilesItsCameras() throws Exception {
        // Two cameras are seeded; the meeting starts with the first one only.
        startCloud("QA523Z=Lobby", "QB222Z=Board");
        GLPlayer glPlayer = startMeetingWithCamera("QA523Z");
        String confId = prefs().getRejoinConferenceID();
        playerController().pause();
        // Meanwhile another participant adds a camera
        final boolean[] done = new boolean[1];
        // addPod is asynchronous; onFinish sets the flag whether the add succeeded or failed, and
        // the one-element array lets the callback write to a local.
        new CloudClient(null).addPod("127.0.0.1", confId, "QB222Z", new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
        // On resume the player finds a camera it did not know about and announces the change in a
        // dialog.
        playerController().resume();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Camera Added/Removed", latestDialogTitle());

        glPlayer.findViewById(R.id.btnCamera).performClick();
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        // The camera picker has three rows, and the added camera, Board, sits at index 1.
        assertEquals(3, select.getListView().getAdapter().getCount());
        assertEquals("Board", select.getListView().getAdapter().getItem(1).toString());
    }

    @Test
    public void packetLossColour() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        View status = glPlayer.findViewById(R.id.statusVideo);
        // The status view stays hidden until the first loss update.
        assertEquals(View.INVISIBLE, status.getVisibility());
        // Loss values paired with expected colours at the edges of each band: 0 and 13 are green,
        // 14 and 127 yellow, 128 red.
        int[][] cases = {{0, R.color.Green}, {13, R.color.Green}, {14, R.color.Yellow}, {127, R.color.Yellow}, {128, R.color.Red}};
        for (int[] c : cases) {
            glPlayer.updatePacketLossStatus(c[0]);
            assertEquals(View.VISIBLE, status.getVisibility());
            // The message names the loss value so that a failing case is identifiable.
            assertEquals("loss " + c[0], app.getColor(c[1]), ((ColorDrawable) status.getBackground()).getColor());
        }
    }

    @Test
    public void decodingStartAsksTheFirstCameraForAnIFrame() throws Exception {
        startCloud("QA523Z=Lobby");
        GLPlayer glPlayer = startMeetingWithCamera("QA523Z");
        final String[] asked = new String[1];
        // A local HTTP server on a free port records the path and form body of any /api/ request
        // and answers 200 with no body, which the length -1 signals.
        HttpServer conferenceManager = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        conferenceManager.createContext("/api/", ex -> {
            asked[0] = ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        conferenceManager.start();
        // CloudClient is pointed at this server for the calls below; the finally block stops it
        // even when an assertion fails.
        CloudClient.setServer("http://127.0.0.1:" + conferenceManager.getAddress().getPort());
        try {
            // A recording-time update asks for none
            glPlayer.showRecTime();
            shadowOf(Looper.getMainLooper()).idle();
            // The half-second pause gives a stray request time to arrive before the test asserts
            // that none was sent.
            Thread.sleep(500);
            assertNull(asked[0]);

            glPlayer.requestIFrame();
            await(() -> asked[0] != null);
            // The I-frame request names the meeting's camera in a form-encoded body.
            assertEquals("/api/request_iframe pod_id=QA523Z", asked[0]);
        } finally {
            conferenceManager.stop(0);
        }
    }
}
