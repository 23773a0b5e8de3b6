/*
 * Covers adding cameras to a running meeting by QR scan, typed id, button security check and NFC
 * tag, and choosing or turning off the active camera. A scan result is delivered as an activity
 * result to the scanner intent opened from the invite dialog. Each addition is confirmed by
 * polling the cloud's conference record for the expected pod_id list. Each test starts the cloud
 * with the cameras it needs, and rejected attempts show up as alert dialogs or toasts.
 */
package com.seltedor.panacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.seltedor.panacastlib.GLPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MeetingCameraTest extends PanacastTestCase {

    /** Add Camera from the invite dialog, which opens the QR scanner. */
    private static Intent openScanner(GLPlayer glPlayer) {
        glPlayer.findViewById(R.id.btnInvite).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnInviteCamera).performClick();
        // Returns the scanner intent so a result can be delivered to that same request.
        return shadowOf(glPlayer).getNextStartedActivity();
    }

    private static void scan(GLPlayer glPlayer, String contents) {
        // The scanned text goes back in the SCAN_RESULT extra of an OK result.
        shadowOf(glPlayer).receiveResult(openScanner(glPlayer), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    private void awaitCameraInMeeting(String podId) {
        String confId = prefs().getRejoinConferenceID();
        // The conference id is read once, and the poll continues until pod_id is exactly a
        // one-element list holding this camera.
        await(() -> cloudConference(confId).contains("\"pod_id\":[\"" + podId + "\"]"));
    }

    @Test
    public void scannedCameraIsAddedAndMadeActive() throws Exception {
        startCloud("QA523Z=Lobby");
        GLPlayer glPlayer = startMeetingFromHome();
        // A code's first letter is read as Q and its zeros as Z
        scan(glPlayer, "http://panacast.net/XA5230");
        awaitCameraInMeeting("QA523Z");
        TextView name = glPlayer.findViewById(R.id.txtUserName);
        // The added camera becomes active, and the label changes to the user's name once that
        // update arrives.
        await(() -> name.getText().toString().equals("Ann Lee"));
        assertEquals("Added Camera QA523Z.", ShadowToast.getTextOfLatestToast());
        // The alias is set by its own request, beside the one that adds the camera
        await(() -> cloudConference(prefs().getRejoinConferenceID()).contains("\"pod_alias\":\"Ann Lee\""));
    }

    @Test
    public void scansThatCannotAddACamera() throws Exception {
        startCloud("QA523Z=Lobby", "QC222Z=Hall:disconnected", "QD333Z=Desk:busy");
        GLPlayer glPlayer = startMeetingWithCamera("QA523Z");
        // Each row holds the scanned text, the expected dialog title and the expected message. The
        // cases are: a camera already in this meeting, a code from another host, a disconnected
        // camera, a camera busy in another meeting, and an unknown id.
        String[][] cases = {
                {"http://panacast.net/QA523Z", "Camera Being Used", "Camera is being used in this meeting"},
                {"http://example.com/QE444Z", "Invalid QR Code", "QR Code you scanned is not valid."},
                {"QC222Z", "Camera Disconnected", "Camera is currently not connected to the cloud"},
                {"QD333Z", "Camera Being Used", "Camera is currently being used in another meeting"},
                {"QZ999Z", "Invalid Camera Id", "Cannot connect to PanaCast camera. Camera Id entered is invalid."}};
        for (String[] c : cases) {
            // Resetting before each scan makes the await see only the dialog for this case. The
            // scanned text is passed as the assert message so a failure shows which case failed.
            ShadowAlertDialog.reset();
            scan(glPlayer, c[0]);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(c[0], c[1], latestDialogTitle());
            assertEquals(c[2], latestDialogMessage());
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        // An id that is too short is refused straight away with a toast, and the meeting still
        // holds only its first camera.
        scan(glPlayer, "QA52");
        assertEquals("Camera ID format is incorrect. Camera was not added.", ShadowToast.getTextOfLatestToast());
        assertTrue(cloudConference(prefs().getRejoinConferenceID()).contains("\"pod_id\":[\"QA523Z\"]"));
    }

    @Test
    public void typedCameraIdAfterACancelledScan() throws Exception {
        startCloud("QA523Z=Lobby");
        GLPlayer glPlayer = startMeetingFromHome();
        String[][] rejected = {
                {"QA52", "Camera ID format is incorrect. Camera was not added."},
                {"QA-23Z", "Please enter a valid Camera ID (example QA523Z)"}};
        for (String[] c : rejected) {
            // A cancelled scan falls back to a dialog that asks for the id to be typed.
            shadowOf(glPlayer).receiveResult(openScanner(glPlayer), Activity.RESULT_CANCELED, new Intent());
            assertEquals("Please enter a Camera ID", latestDialogMessage());
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(c[0]);
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            // A short id gets the format toast, while an id with a hyphen gets a request for a
            // valid Camera ID.
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        shadowOf(glPlayer).receiveResult(openScanner(glPlayer), Activity.RESULT_CANCELED, new Intent());
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("qa523z");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        awaitCameraInMeeting("QA523Z");
    }

    @Test
    public void securedCameraIsAddedOnceItsButtonIsPressed() throws Exception {
        startCloud("QB111Z=Board:button");
        GLPlayer glPlayer = startMeetingFromHome();
        scan(glPlayer, "QB111Z");
        // A camera with a button check is not added at once. ButtonPress is started instead, with
        // the pod and conference ids.
        Intent check = awaitStarted(glPlayer);
        assertEquals(ButtonPress.class.getName(), check.getComponent().getClassName());
        assertEquals("QB111Z", check.getStringExtra(Consts.POD_ID_EXTRA));
        assertEquals(prefs().getRejoinConferenceID(), check.getStringExtra(Consts.CONFERENCE_ID_EXTRA));

        // A cancelled check with errorCode -1 shows a Security Check dialog. A later OK result for
        // the pod adds the camera.
        shadowOf(glPlayer).receiveResult(check, Activity.RESULT_CANCELED, new Intent().putExtra("errorCode", -1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Security Check", latestDialogTitle());

        shadowOf(glPlayer).receiveResult(check, Activity.RESULT_OK, new Intent().putExtra(Consts.POD_ID_EXTRA, "QB111Z"));
        awaitCameraInMeeting("QB111Z");
    }

    @Test
    public void tappedCameraTagIsAddedAfterAsking() throws Exception {
        startCloud("QA523Z=Lobby", "QB222Z=Board");
        GLPlayer glPlayer = startMeetingWithCamera("QA523Z");
        // The tag's lower-case id is shown upper-cased in the question, before the Q substitution.
        // Once confirmed, it is added as QB222Z after QA523Z.
        playerController().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("http://panacast.net/xb222z")));
        assertEquals("Do you want to Add XB222Z", latestDialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        await(() -> cloudConference(prefs().getRejoinConferenceID()).contains("\"pod_id\":[\"QA523Z\",\"QB222Z\"]"));

        // A tag of a camera already in the meeting
        playerController().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("http://panacast.net/QB222Z")));
        // Idling lets the queued response for a camera already in the meeting show its dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Camera is being used in this meeting", latestDialogMessage());
    }

    @Test
    public void activeCameraIsChosenOrTurnedOff() throws Exception {
        startCloud("QA523Z=Lobby");
        GLPlayer glPlayer = startMeetingWithCamera("QA523Z");
        glPlayer.findViewById(R.id.btnCamera).performClick();
        // Item 1 turns the camera off: the icon changes, and the item still reads Turn Off Camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Turn Off Camera", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1).toString());
        assertEquals(R.drawable.ic_video_off2x, imageOf(glPlayer, R.id.btnCamera));

        glPlayer.findViewById(R.id.btnCamera).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 turns the camera back on. The icon change is awaited, and the label then shows
        // the camera alias.
        await(() -> imageOf(glPlayer, R.id.btnCamera) == R.drawable.ic_video2x);
        assertEquals("Lobby", ((TextView) glPlayer.findViewById(R.id.txtUserName)).getText().toString());
        assertFalse(glPlayer.isFinishing());
    }
}
