/*
 * Routes the user when this screen is started or resumed, using the intent's URI and the values
 * saved in PrivatePreferences. onResume reads the URI from the starting intent. If there is one,
 * handleData treats a URI with a "mid" query parameter as a meeting join link and any other URI as
 * a camera link whose last path segment is the camera ID. With no URI it sends the user on to
 * PanacastActivity or LoginActivity, or asks a guest to sign in. Intents that arrive through
 * onNewIntent go to handleIntent, which handles the NFC actions itself and passes other data to
 * handleData. Every dialog sets isDialogShown when shown and its buttons clear it, so repeated
 * resumes do not stack dialogs.
 */
package com.seltedor.panacast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cloud.CurrentConferenceInfo;

public class StartingActivity extends Activity implements View.OnClickListener {

    private static final String TAG = StartingActivity.class.getSimpleName();
    private TextView btnSignin;
    /**
     * Read at almost every routing decision, and written when a join link picks the conference
     * mode or a guest identity is created.
     */
    private PrivatePreferences settings;
    /**
     * Set to true while one of this class's dialogs is showing. Each routing path checks it so a
     * second resume or intent does not open another dialog.
     */
    boolean isDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_layout);

        // Must be created here because onResume, which always runs after onCreate, reads it
        // straight away.
        settings = new PrivatePreferences(getApplicationContext());
        btnSignin = (TextView) findViewById(R.id.txtSignin);

        // Tapping sign-in goes to onClick, which replaces this screen with LoginActivity.
        btnSignin.setOnClickListener(this);

        // Adding default values to the panacast_server_preferences
        PreferenceManager.setDefaultValues(this, R.xml.panacast_server_preferences, false);

        // Ensure that this panacast device has a portrait display for small resolutions
        // (We are using the same resources for both landscape and portrait so the portrait orientation
        // is the ONLY displayable orientation for small resolution displays)
        String deviceDisplaySize = Utilities.getDeviceDisplaySize(this);
        // getDeviceDisplaySize returns the Consts constant itself, so this identity check matches
        // it. The constant is returned when the screen's long side, measured along the current
        // orientation, is 5 inches or less. Example: 1920 px of height at 480 dpi is 4 inches, so
        // the screen is locked to portrait.
        if (deviceDisplaySize == Consts.DEFAULT_DISPLAY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * Does nothing when data is null. A join link carries "mid" (the meeting ID), an optional
     * "mode" and the server host. A camera link has no "mid", and its last path segment is the
     * camera ID.
     */
    private void handleData(Uri data) {
        /************************************** JOIN URL HANDLING STARTS HERE ****************************************/
        // just invokes PanacastActivity and passes mid and userID
        Intent panacastIntent = new Intent(StartingActivity.this, PanacastActivity.class);

        if (data != null) {
            Log.d(TAG,"handleData: handling join URL");

            String rejoinConfID = data.getQueryParameter("mid");
            String mode = data.getQueryParameter("mode");
            // A missing mode counts as "0". Only "1" marks the join as an isLync conference.
            if (mode == null) {
                mode = "0";
            }

            if (rejoinConfID != null) {

                String host  = data.getHost();

                // A join link works without sign-in. If no user is saved, a guest identity is
                // created and the rejoin ID is then read back from the settings.
                String userID = null;
                if (settings.getRejoinUserID() != null) {
                    userID = settings.getRejoinUserID();
                } else {
                    createAnonymousUser();
                    userID = settings.getRejoinUserID();
                }

                // The user is asked first only when a conference is running and it is not an
                // isLync one. In every other case the link is joined directly.
                if (settings.getIsConferenceOn() == true && settings.getIsLyncConf() == false) {
                    try {
                        showRunningConferenceDialog(userID, rejoinConfID,host, false, mode.equals("1"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    panacastIntent.putExtra(Consts.IS_NFC, false);
                    panacastIntent.putExtra(Consts.USER_ID_KEY, userID);
                    panacastIntent.putExtra(Consts.CONF_ID_KEY, rejoinConfID);
                    panacastIntent.putExtra(Consts.HOST_KEY,host);
                    // With CLEAR_TOP, an existing PanacastActivity in the task is brought forward
                    // and the activities above it are removed. finish() then takes this screen out
                    // of the back stack.
                    panacastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // The mode is saved before PanacastActivity is started with the join extras.
                    if (mode.equals("1")) {
                        settings.saveIsLyncConf(true);
                    } else {
                        settings.saveIsLyncConf(false);
                    }

                    startActivity(panacastIntent);
                    finish();

                }

            } else {
                // NFC Handling
                Log.d(TAG, "handleData: handling NFC POD_ID");

                // Unlike join links, camera links need a saved user. No guest identity is created
                // here, so a user with no saved user only gets the sign-in warning.
                if (settings.getRejoinUserID() != null) {
                    String podID = data.getLastPathSegment();
                    if (podID != null) {
                        if (settings.getIsConferenceOn() == true) {

                            if (isDialogShown == false) {

                                String currentPodID = settings.getPodID();
                                // IDs are compared without their first character, so "A123" and
                                // "B123" count as the same camera. The other cameras already in
                                // the conference are checked next, through checkForCurrentCameras.
                                if (podID.substring(1).equals(currentPodID.substring(1))) {
                                    showCameraInUsedDialog();
                                } else if (checkForCurrentCameras(podID)) {
                                    showCameraInUsedDialog();
                                } else {
                                    // The URI carried no "mid": the tapped camera's ID goes in its place.
                                    showRunningConferenceDialog(settings.getRejoinUserID(), podID, null, true, false);
                                }

                            }

                        } else {
                            // With no conference running, the tapped camera is sent to
                            // PanacastActivity as the camera ID to start with, without asking.
                            String userID = settings.getRejoinUserID();
                            panacastIntent.putExtra(Consts.POD_ID_EXTRA, podID);
                            panacastIntent.putExtra(Consts.USER_ID_KEY, userID);
                            panacastIntent.putExtra(Consts.IS_NFC, true);
                            panacastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(panacastIntent);
                            finish();
                        }

                    }


                } else {

                    if (isDialogShown == false) {
                        showGuestLoginWarningDialog("Please login with your own User Id to start a conference");
                    }
                }
            }
        }
    }

    /**
     * Runs on every return to the foreground, so this routing is repeated each time. isDialogShown
     * keeps a dialog that is still open from being shown twice.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: called");

        super.onResume();
        Uri data = getIntent().getData();
        if ( data != null) {
            handleData(data);

        }

        else { // data == null
            if (settings.getRejoinUserID() != null) {
                // "invitee" matches the IDs made by createAnonymousUser. A guest with no running
                // conference is asked to sign in, and every other saved user goes on to
                // PanacastActivity.
                if (settings.getRejoinUserID().contains("invitee") == true && settings.getIsConferenceOn() == false) {
                    if (isDialogShown == false) {
                        showGuestLoginWarningDialog("You were using PanaCast with guest login, " +
                                "Please press sign in to login with your own ID.");
                    }
                } else {
                    startRegularPanacastActivity();
                }

            } else {
                // currentActivity could be null at this point.
                // Make sure last activity was LoginActivity BEFORE changing it back to LoginActivity
                if (settings.getCurrentActivity() != null &&
                    settings.getCurrentActivity().equals(Consts.LOGIN_ACTIVITY)) {
                    // With no saved user, the screen stays put with its sign-in button, unless the
                    // last recorded activity was the login screen.
                    Intent loginIntent = new Intent(StartingActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                    finish();
                }
            }
        }
    }


    /**
     * The ID is "invitee@" followed by the current time in milliseconds, so two guests made in
     * different milliseconds get different IDs.
     */
    private void createAnonymousUser() {
        String firstName = "Invitee";
        String lastName = "";
        String uniqueID = "invitee@" + System.currentTimeMillis();

        settings.saveUserInformation(firstName, lastName, uniqueID);

    }


    /**
     * If another activity lies below this one in the task, finishing returns to it. If this is the
     * task root, PanacastActivity is started first, because finishing alone would leave the task
     * with no activity.
     */
    private void startRegularPanacastActivity() {
        if (this.isTaskRoot() == false) {
            // If Starting activity is NOT the root of the task, it can just be finished
            Log.d(TAG, "startRegularPanacastActivity: Starting activity is not the root of the task. Finishing itself");
        } else {
            // If Starting activity is the root of the task, PanacastActivity should be launched
            Log.d(TAG, "startRegularPanacastActivity: Starting activity is the root of the task. Launching Panacast Activity");
            Intent panacastIntent = new Intent(StartingActivity.this, PanacastActivity.class);
            startActivity(panacastIntent);
        }
        finish();
    }

    /**
     * Three cases: an NDEF tag, a tech tag and everything else. Only the last reaches handleData,
     * with a URI that may be null, which handleData ignores.
     */
    private void handleIntent(Intent intent) {

        Log.d(TAG, "handleIntent: called");

        String action = intent.getAction();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Uri data = intent.getData();
            data.toString().split("/");

            if (settings.getRejoinUserID() == null) {

                // The dialog is built every time but shown only when no other dialog is open. Its
                // Ok button clears the flag again.
                final AlertDialog alertDialog = new AlertDialog.Builder(StartingActivity.this).create();
                alertDialog.setTitle("Login");
                alertDialog.setMessage("Please login with your own User Id to start a conference.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                isDialogShown = false;
                                alertDialog.dismiss();

                            }
                        });
                if (isDialogShown == false) {
                    isDialogShown = true;
                    alertDialog.show();
                }
            }

        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            // In case we would still use the Tech Discovered Intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    break;
                }
            }
        } else {
            Log.d(TAG, "handleIntent: calling handleData()");
            Uri data = intent.getData();
            handleData(data);

        }
    }

    /**
     * The only clickable view registered with this listener is the sign-in text.
     */
    @Override
    public void onClick(View v) {
        Intent loginIntent = new Intent(StartingActivity.this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Shows the dialog and sets the flag without checking it, so callers test isDialogShown before
     * calling.
     */
    public void showGuestLoginWarningDialog(String mesg) {
        final AlertDialog ad = new AlertDialog.Builder(StartingActivity.this).create();
        ad.setTitle("Please Login");
        ad.setMessage(mesg);

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                isDialogShown = false;
                ad.dismiss();
            }
        });

        isDialogShown = true;
        ad.show();

    }

    /**
     * Asks whether to switch from the saved conference to conferenceID. The dialog is not
     * cancelable, so the user must pick a button, and every button clears isDialogShown. No
     * message is set when no conference id is saved. For a camera link (isNFC), conferenceID is the
     * tapped camera's ID. isLync is the join link's mode (mode=1).
     */
    public void showRunningConferenceDialog(final String userID, final String conferenceID, final String host, final boolean isNFC, final boolean isLync) {


        final AlertDialog ad = new AlertDialog.Builder(StartingActivity.this).create();
        ad.setTitle("Join Meeting");


        ad.setCancelable(false);

        // Read once when the dialog is built and used to pick the message and the buttons. The
        // Join and End handlers read the conference ID again when clicked.
        final String currentConfId = settings.getRejoinConferenceID();
        final boolean isModerator = settings.isRejoinUserModerator();

        if (currentConfId != null && currentConfId.equals(conferenceID)) {
            ad.setMessage("You are already in the same meeting.");

        } else if (currentConfId != null && !currentConfId.equals(conferenceID) &&
                isModerator) {
            ad.setMessage("You are already in the a meeting and you are owner of current meeting. Do you want to end/leave it to join the new meeting?");
        } else if (currentConfId != null && !currentConfId.equals(conferenceID) &&
                !isModerator) {
            ad.setMessage("You are already in a meeting. Do you want to leave it to join the new meeting?");
        }

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Join", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // Join records the current meeting with false as the moderator argument. End
                // passes isRejoinUserModerator(), and that argument is the only difference between
                // the two buttons' work.
                settings.recordPreviousMeeting(settings.getRejoinConferenceID(),
                        settings.getCurrentConfMgr(),
                        userID,
                        false,
                        settings.getSessionID());

                // For a camera link, conferenceID holds the camera ID and goes out as the camera
                // extra. For a join link it goes out as the meeting ID together with the host.
                if (isNFC) {
                    Intent panacastIntent = new Intent(
                            StartingActivity.this, PanacastActivity.class);
                    panacastIntent.putExtra(Consts.IS_NFC, true);
                    panacastIntent.putExtra(Consts.USER_ID_KEY, userID);
                    panacastIntent.putExtra(Consts.POD_ID_EXTRA, conferenceID);
                    panacastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(panacastIntent);
                    finish();
                }
                else {
                    settings.saveIsLyncConf(isLync);
                    Intent panacastIntent = new Intent(
                            StartingActivity.this, PanacastActivity.class);
                    panacastIntent.putExtra(Consts.IS_NFC, false);
                    panacastIntent.putExtra(Consts.USER_ID_KEY, userID);
                    panacastIntent.putExtra(Consts.CONF_ID_KEY, conferenceID);
                    panacastIntent.putExtra(Consts.HOST_KEY,host);
                    panacastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(panacastIntent);
                    finish();
                }
                isDialogShown = false;
                ad.dismiss();
            }
        });


        // Same test as the moderator message above. End exists only when a moderator is switching
        // to a different meeting.
        if (currentConfId != null && !currentConfId.equals(conferenceID) &&
                isModerator) {
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "End", new DialogInterface.OnClickListener() {

                @Override

                public void onClick(DialogInterface dialog, int which) {
                    settings.recordPreviousMeeting(settings.getRejoinConferenceID(),
                            settings.getCurrentConfMgr(), userID,
                            settings.isRejoinUserModerator(),
                            settings.getSessionID());
                    if (isNFC) {
                        Intent panacastIntent = new Intent(
                                StartingActivity.this, PanacastActivity.class);
                        panacastIntent.putExtra(Consts.IS_NFC, true);
                        panacastIntent.putExtra(Consts.USER_ID_KEY, userID);
                        panacastIntent.putExtra(Consts.POD_ID_EXTRA, conferenceID);
                        panacastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(panacastIntent);
                        finish();
                    }
                    else {
                        settings.saveIsLyncConf(isLync);
                        Intent panacastIntent = new Intent(
                                StartingActivity.this, PanacastActivity.class);
                        panacastIntent.putExtra(Consts.IS_NFC, false);
                        panacastIntent.putExtra(Consts.USER_ID_KEY, userID);
                        panacastIntent.putExtra(Consts.CONF_ID_KEY, conferenceID);
                        panacastIntent.putExtra(Consts.HOST_KEY,host);
                        panacastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(panacastIntent);
                        finish();
                    }
                    isDialogShown = false;
                    ad.dismiss();
                }
            });
        }

        // Keeps the current conference and routes the same way as a plain launch.
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startRegularPanacastActivity();
                isDialogShown = false;
                ad.dismiss();
            }
        });

        isDialogShown = true;
        ad.show();

    }

    /**
     * Reached when the tapped camera is already in the running conference. Ok returns the user to
     * it through startRegularPanacastActivity.
     */
    public void showCameraInUsedDialog() {
        final AlertDialog ad = new AlertDialog.Builder(StartingActivity.this).create();

        ad.setTitle("Start Meeting");
        ad.setMessage("This Camera is already being used in this meeting.");
        ad.setCancelable(false);
        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                startRegularPanacastActivity();
                isDialogShown = false;
                ad.dismiss();
            }
        });

        isDialogShown = true;
        ad.show();


    }

    /**
     * Scans the cameras in the shared CurrentConferenceInfo instance and stops at the first one
     * whose ID matches podId, ignoring the first character. Returns false when the list is empty.
     */
    private boolean checkForCurrentCameras(String podId) {
        boolean isPodBusy = false;


        CurrentConferenceInfo currentConfInfo = CurrentConferenceInfo.getInstance();

        int counter = 0;
        while (counter < currentConfInfo.get_currentPods().size()) {
            if (podId.substring(1).equals(currentConfInfo.get_currentPods().
                    get(counter).get_ID().substring(1))) {
                isPodBusy = true;
                break;
            }
            counter++;
        }
        return isPodBusy;

    }
}
