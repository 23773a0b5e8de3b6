/*
 * Drives StartingActivity under Robolectric by launching it with an ACTION_VIEW intent, with or
 * without a link, then checking the next activity it starts, the dialog it shows and what it
 * leaves in the saved preferences. Within a test, preferences written by setup calls or by one
 * launch carry over to the next launch, so the order of steps matters. Join links and camera links
 * take different paths, but during a meeting both ask first, and the dialog button chosen decides
 * how the running meeting is recorded.
 */
package com.seltedor.panacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartingActivityTest extends PanacastTestCase {

    /**
     * setup() runs the activity through create, start and resume, so whatever it decides to launch
     * or show is already there when this returns; null data gives a launch with no link.
     */
    private StartingActivity start(Uri data) {
        return Robolectric.buildActivity(StartingActivity.class, new Intent(Intent.ACTION_VIEW, data)).setup().get();
    }

    @Test
    public void firstStartShowsSignInWhichOpensLogin() {
        StartingActivity a = start(null);
        TextView signIn = a.findViewById(R.id.txtSignin);
        assertEquals("Sign in", signIn.getText().toString());
        // peekNextStartedActivity does not consume the queued intent, unlike
        // getNextStartedActivity, so this only confirms nothing started before the tap.
        assertNull(shadowOf(a).peekNextStartedActivity());

        signIn.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void savedUserGoesHomeAndGuestIsWarned() {
        signIn("ann@example.com");
        StartingActivity a = start(null);
        assertEquals(PanacastActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A user ID starting with invitee@, the form a join link creates at 93, counts as a guest:
        // nothing starts, and the warning dialog appears instead.
        prefs().saveUserInformation("Invitee", "", "invitee@1");
        StartingActivity guest = start(null);
        assertNull(shadowOf(guest).getNextStartedActivity());
        assertTrue(latestDialogMessage().startsWith("You were using PanaCast with guest login"));
    }

    @Test
    public void joinLinkMakesAGuestAndPassesTheMeeting() {
        // From this link, mid=1234 becomes confID, the host without its 8080 port becomes host,
        // and mode=1 turns the Lync flag on.
        StartingActivity a = start(Uri.parse("http://127.0.0.1:8080/join?mid=1234&mode=1"));
        Intent join = shadowOf(a).getNextStartedActivity();
        assertEquals("1234", join.getStringExtra("confID"));
        assertEquals("127.0.0.1", join.getStringExtra("host"));
        assertTrue(join.getStringExtra("userID").startsWith("invitee@"));
        assertEquals(join.getStringExtra("userID"), prefs().getRejoinUserID());
        // The default of true makes this fail if the extra is missing, so it checks for an
        // explicit false; the camera link at 137 uses the opposite default for the same reason.
        assertFalse(join.getBooleanExtra("is_nfc", true));
        assertTrue(prefs().getIsLyncConf());
    }

    @Test
    public void joinLinkDuringAMeetingAsksFirst() {
        signIn("ann@example.com");
        prefs().recordJoin("1000", "127.0.0.1", "ann@example.com", true);
        prefs().saveSessionId("s1");
        prefs().saveIsConferenceOn(true);

        StartingActivity same = start(Uri.parse("http://127.0.0.1/join?mid=1000"));
        assertEquals("You are already in the same meeting.", latestDialogMessage());
        assertNull(shadowOf(same).peekNextStartedActivity());

        StartingActivity a = start(Uri.parse("http://127.0.0.1/join?mid=2000"));
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertTrue(latestDialogMessage().contains("you are owner of current meeting"));

        // End: the running meeting is recorded to be ended, then the new one is joined
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button records the running meeting with the moderator flag set; the positive
        // button at 122 records it with the flag cleared.
        assertEquals("1000", prefs().getPrevConfID());
        assertTrue(prefs().getPrevIsModerator());
        assertEquals("2000", shadowOf(a).getNextStartedActivity().getStringExtra("confID"));

        // Join: the running meeting is recorded to be left; the link's Lync mode is kept
        StartingActivity lync = start(Uri.parse("http://127.0.0.1/join?mid=3000&mode=1"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getPrevIsModerator());
        assertTrue(prefs().getIsLyncConf());
        assertEquals("3000", shadowOf(lync).getNextStartedActivity().getStringExtra("confID"));
    }

    @Test
    public void cameraLinkNeedsASignedInUser() {
        StartingActivity anonymous = start(Uri.parse("http://panacast.net/QA523Z"));
        assertNull(shadowOf(anonymous).peekNextStartedActivity());
        assertEquals("Please login with your own User Id to start a conference", latestDialogMessage());

        signIn("ann@example.com");
        Intent camera = shadowOf(start(Uri.parse("http://panacast.net/QA523Z"))).getNextStartedActivity();
        assertEquals("QA523Z", camera.getStringExtra("PODID_EXTRA"));
        assertTrue(camera.getBooleanExtra("is_nfc", false));
    }

    @Test
    public void cameraLinkDuringAMeetingStartedFromHomeAsksFirst() throws Exception {
        // The meeting is started from the home screen against CloudStandIn, so 144 reads the
        // conference ID the app saved rather than one set by hand.
        startCloud("QA523Z=Lobby");
        startMeetingFromHome();
        String running = prefs().getRejoinConferenceID();

        // Join: the running meeting is recorded to be left, and the tapped camera is handed on
        StartingActivity join = start(Uri.parse("http://panacast.net/QA523Z"));
        assertTrue(latestDialogMessage().contains("you are owner of current meeting"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(running, prefs().getPrevConfID());
        assertFalse(prefs().getPrevIsModerator());
        assertEquals("QA523Z", shadowOf(join).getNextStartedActivity().getStringExtra("PODID_EXTRA"));

        // End: it is recorded to be ended, and the tapped camera's meeting ends it
        StartingActivity end = start(Uri.parse("http://panacast.net/QA523Z"));
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs().getPrevIsModerator());
        // The old conference then answers "conference is over", CloudStandIn's 404 text for an
        // ended conference, and the new one lists QA523Z, which CloudStandIn adds only while no
        // live conference holds it.
        play(awaitStarted(home(shadowOf(end).getNextStartedActivity())));
        await(() -> cloudConference(running).contains("conference is over"));
        assertTrue(cloudConference(prefs().getRejoinConferenceID()).contains("\"pod_id\":[\"QA523Z\"]"));
    }

    @Test
    public void linksAfterTheMeetingScreenFailedStillAsk() throws Exception {
        startCloud("QA523Z=Lobby");
        signIn("ann@example.com");
        PanacastActivity home = home(null);
        home.findViewById(R.id.btnStartMeeting).performClick();
        // The meeting screen's result is faked as cancelled with errorCode 1, after which no
        // rejoin conference ID is saved.
        shadowOf(home).receiveResult(awaitStarted(home), Activity.RESULT_CANCELED, new Intent().putExtra("errorCode", 1));
        assertNull(prefs().getRejoinConferenceID());

        // Even with no rejoin ID, the join link still shows the Join Meeting dialog, and the
        // camera link's positive button still hands the camera on.
        start(Uri.parse("http://127.0.0.1/join?mid=2000"));
        assertEquals("Join Meeting", latestDialogTitle());
        StartingActivity camera = start(Uri.parse("http://panacast.net/QA523Z"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("QA523Z", shadowOf(camera).getNextStartedActivity().getStringExtra("PODID_EXTRA"));
    }
}
