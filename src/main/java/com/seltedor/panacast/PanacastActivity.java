/*
 * Runs the home screen and chains the cloud calls that set up a meeting before it opens GLPlayer.
 * A started meeting goes getConfmgrFromUserId, createConference, startTranscoder, then a
 * conference fetch; a join link skips straight to joinConference; a tapped camera first has its
 * conference manager and pod info checked, sometimes through ButtonPress. Each
 * CloudResponseHandler callback stores its part in the fields (confMgr, confId, sessionId, stream
 * settings) and issues the next request, so startPlayer only sees them once the whole chain has
 * run. When the player returns, the saved join info and the current pod list are cleared.
 */
package com.seltedor.panacast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cloud.CloudClient;
import com.cloud.CloudResponseHandler;
import com.cloud.ConfDataSource;
import com.cloud.ConfMgrResponseDataSource;
import com.cloud.ConferenceDeserializer;
import com.cloud.CurrentConferenceInfo;
import com.cloud.Pod;
import com.cloud.PodMgrDataSourceDeserializer;
import com.cloud.PodMgrResponseDataSource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.seltedor.panacastlib.GLPlayer;

import java.util.ArrayList;

/**
 * Home screen after sign-in, and the one place that starts the player: for a meeting started here,
 * a meeting joined from a link (extras confID and host), a meeting started with a tapped camera
 * (extra PODID_EXTRA), or the demo. A meeting is set up in the cloud in steps: the conference
 * manager, the conference created or joined, its transcoder, then the conference fetched for its
 * cameras and dial-in before the player starts.
 */
public class PanacastActivity extends Activity implements CloudResponseHandler, View.OnClickListener {
    private static final String TAG = PanacastActivity.class.getSimpleName();
    /**
     * Request code of the player; its result is what clears the join info in onActivityResult.
     */
    private static final int PLAYER_ACTIVITY = 1;
    /**
     * Same request code for ButtonPress results as GLListener's.
     */
    private static final int BUTTON_PRESS_ACTIVITY = 3;
    /**
     * Local ports of the meeting's audio RTP session.
     */
    private static final int AUDIO_SELF_RECV_PORT = 5004;
    private static final int AUDIO_SELF_XMIT_PORT = 5006;
    /**
     * Registers the same type adapters as CloudClient's own parser, so conference and pod answers
     * parsed here give the same objects as in CloudClient.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(PodMgrResponseDataSource.class, new PodMgrDataSourceDeserializer())
            .registerTypeAdapter(ConfDataSource.class, new ConferenceDeserializer())
            .create();

    private PrivatePreferences settings;
    private CloudClient cc;
    /**
     * Taken from the intent extra when present, else the saved rejoin user; sent with every
     * conference-manager lookup, create and join.
     */
    private String userId;
    /**
     * Set from a join link's host or from the conference-manager answer; every later request of
     * the chain goes to this host.
     */
    private String confMgr;
    private String confId;
    private String sessionId;
    /**
     * Camera a started meeting is created with, or null; joinMeeting clears it.
     */
    private String podId;
    private boolean isModerator;
    /**
     * rtspUrl, srtpKey and audioParams are filled in by onStartTranscoderSuccess and read by
     * startPlayer.
     */
    private String rtspUrl;
    private String srtpKey;
    private String audioParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panacast_conf_layout);
        settings = new PrivatePreferences(getApplicationContext());

        // Signing out clears every preference, the server setting among them: restore its default.
        PreferenceManager.setDefaultValues(this, R.xml.panacast_server_preferences, true);
        // Must run before any request, since CloudClient builds every URL from this setting.
        CloudClient.setServer(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.panacast_server_key), null));
        cc = new CloudClient(this);

        ((TextView) findViewById(R.id.txtUserID)).setText(settings.getRejoinUserID());
        findViewById(R.id.btnStartMeeting).setOnClickListener(this);
        findViewById(R.id.txtPlayDemo).setOnClickListener(this);
        findViewById(R.id.btnLogout).setOnClickListener(this);

        Intent intent = getIntent();
        userId = intent.hasExtra(Consts.USER_ID_KEY) ? intent.getStringExtra(Consts.USER_ID_KEY) : settings.getRejoinUserID();
        // A camera extra wins over a join link; for example "xa523z" becomes "Q" + "a523z",
        // uppercased to "QA523Z".
        if (intent.getStringExtra(Consts.POD_ID_EXTRA) != null) {
            // Same rule as GLListener for a tapped camera: uppercased, first character 'Q'.
            startMeetingWithCamera(("Q" + intent.getStringExtra(Consts.POD_ID_EXTRA).substring(1)).toUpperCase());
        } else if (intent.getStringExtra(Consts.CONF_ID_KEY) != null && intent.getStringExtra(Consts.HOST_KEY) != null) {
            // A join needs both the conference ID and its host; with only one of them nothing
            // starts.
            joinMeeting(intent.getStringExtra(Consts.HOST_KEY), intent.getStringExtra(Consts.CONF_ID_KEY));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStartMeeting:
                // A meeting started from the button has no camera.
                startMeeting(null);
                break;
            case R.id.txtPlayDemo:
                // The demo plays a fixed stream with its own overlay and listener, makes no cloud
                // calls and is not started for a result, so onActivityResult clears nothing after
                // it.
                Intent demo = new Intent(this, GLPlayer.class);
                demo.putExtra("isDemo", true);
                demo.putExtra("url", Consts.DEMO_URL);
                demo.putExtra("layoutId", R.layout.demo_overlay_layout);
                demo.putExtra("glListener", new GLDemoListener());
                startActivity(demo);
                break;
            case R.id.btnLogout:
                // Finishing after opening StartingActivity keeps Back from returning to this
                // signed-out screen.
                settings.clearUserInfo();
                startActivity(new Intent(this, StartingActivity.class));
                finish();
                break;
        }
    }

    public static boolean isValidPodID(String podID) {
        // Exactly six ASCII letters or digits: "QA523Z" passes, "QA523" and "QA-23Z" fail, and
        // null is false.
        return podID != null && podID.matches("[A-Za-z0-9]{6}");
    }

    private boolean isInternetOn() {
        if (Utilities.isInternetOn(this)) {
            return true;
        }
        // Callers just return on false, since the dialog has already been shown here.
        showConnectionDialog();
        return false;
    }

    private void showConnectionDialog() {
        showDialog("Internet Connection", "Cannot connect to PanaCast. Please check your Internet connection");
    }

    private void showDialog(String title, String msg) {
        final AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ad.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Starts a meeting moderated by this user, with the camera podId when it is not null.
     */
    private void startMeeting(String podId) {
        if (!isInternetOn()) return;
        // Kept for onGetConfmgrFromUserIdSuccess and onCreateConferenceSuccess, which pass it on
        // to createConference and startTranscoder.
        this.podId = podId;
        isModerator = true;
        // Lync mode comes only with a join link (mode=1), which StartingActivity records
        settings.saveIsLyncConf(false);
        cc.getConfmgrFromUserId(userId);
    }

    private void joinMeeting(String host, String conferenceId) {
        if (!isInternetOn()) return;
        podId = null;
        isModerator = false;
        // The link's host is the conference manager, so no lookup is needed before joining.
        confMgr = host;
        confId = conferenceId;
        cc.joinConference(confMgr, confId, userId);
    }

    /**
     * The camera is checked as GLListener checks one it adds: a disconnected or busy camera is
     * refused, and one with its security button on goes through ButtonPress first.
     */
    private void startMeetingWithCamera(final String cameraId) {
        if (!isInternetOn()) return;
        // The timeout runs on the handler's Timer thread, hence runOnUiThread before the dialog;
        // once it fires, a later answer is dropped and neither onSuccess nor onFailure runs.
        cc.getConfMgrForPod(cameraId, new CloudClient.TimeoutAsyncHttpResponseHandler(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog("Timed Out", "Timed out waiting for response from the cloud");
                    }
                });
            }
        }) {
            @Override
            public void onSuccess(String content) {
                // The camera's own conference manager, which is asked for its pod info.
                String podConfMgr = gson.fromJson(CloudClient.stringToReader(content), ConfMgrResponseDataSource.class).response.conference_manager;
                cc.getPodInfo(podConfMgr, cameraId, getPodInfoHandler(podConfMgr, cameraId));
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showConnectionDialog();
            }
        });
    }

    private AsyncHttpResponseHandler getPodInfoHandler(final String podConfMgr, final String cameraId) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                PodMgrResponseDataSource.PodInfo.PodData pod = gson.fromJson(CloudClient.stringToReader(content),
                        PodMgrResponseDataSource.class).response.pod_info[0];
                // Checks run in order: disconnected, then busy, then the security button, so a
                // busy camera with its button on is refused without ButtonPress.
                if ("disconnected".equalsIgnoreCase(pod.pod_status)) {
                    showDialog("Camera Disconnected", "Camera is currently not connected to the cloud");
                } else if ("true".equalsIgnoreCase(pod.being_used)) {
                    showDialog("Camera Being Used", "Camera is currently being used in another meeting");
                } else if (Integer.parseInt(pod.test_button) != 0) {
                    // ButtonPress gets the camera, user and camera's conference manager; its
                    // answer comes back through onActivityResult with BUTTON_PRESS_ACTIVITY.
                    Intent bp = new Intent(PanacastActivity.this, ButtonPress.class);
                    bp.putExtra(Consts.POD_ID_EXTRA, cameraId);
                    bp.putExtra(Consts.USER_ID_EXTRA, userId);
                    bp.putExtra(Consts.IS_MODERATOR_EXTRA, true);
                    bp.putExtra(Consts.CONFERENCE_MGR_EXTRA, podConfMgr);
                    startActivityForResult(bp, BUTTON_PRESS_ACTIVITY);
                } else {
                    // The meeting itself is created on the user's conference manager, which
                    // startMeeting looks up afresh, not on podConfMgr.
                    startMeeting(cameraId);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // An unknown camera is answered with "<p>400 ...".
                if (content != null && content.contains("<p>400"))
                    showDialog("Invalid Camera Id", "Cannot connect to PanaCast camera. Camera Id entered is invalid.");
                else
                    showConnectionDialog();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLAYER_ACTIVITY) {
            Log.d(TAG, "onActivityResult: the player returned");
            // Clearing the current pods means the next meeting starts with an empty camera list.
            settings.clearJoinInfo();
            CurrentConferenceInfo.getInstance().set_currentPods(new ArrayList<Pod>());
        } else if (requestCode == BUTTON_PRESS_ACTIVITY && data != null) {
            if (resultCode == RESULT_OK) {
                // Uses the camera ID the ButtonPress result carries.
                startMeeting(data.getStringExtra(Consts.POD_ID_EXTRA));
            } else if (data.getIntExtra("errorCode", 0) == Consts.BUTTON_PRESSED_EXPIRED) {
                showDialog("Security Check", "Camera security check FAILED. Camera button not pressed in time. Please try starting conference again.");
            }
        }
    }

    private void startPlayer(String audioBridge, String audioBridgePin, String[] podIds, String[] podAliases) {
        // Saved before the player starts; onActivityResult clears the join info again when the
        // player returns.
        settings.recordJoin(confId, confMgr, userId, isModerator);
        settings.saveSessionId(sessionId);
        // StartingActivity compares a tapped camera with this one from the second character on:
        // a meeting without a camera saves an ID with nothing after it, which matches none.
        settings.savePodID(podIds.length > 0 ? podIds[0] : "Q");
        settings.setRtspUrl(rtspUrl);
        settings.saveIsConferenceOn(true);

        Intent player = new Intent(this, GLPlayer.class);
        player.putExtra("url", rtspUrl);
        player.putExtra("srtpKey", srtpKey);
        player.putExtra("audioParams", audioParams);
        player.putExtra("layoutId", R.layout.player_overlay_layout);
        player.putExtra("glListener", new GLListener(CloudClient.getJoinUrl(confMgr, confId), audioBridge, audioBridgePin,
                sessionId, isModerator, confId, confMgr, userId, podIds, podAliases));
        startActivityForResult(player, PLAYER_ACTIVITY);
    }

    // CloudResponseHandler

    @Override
    public void onGetConfmgrFromUserIdSuccess(String id, String url) {
        confMgr = url;
        // podId is the one startMeeting stored, null for a meeting without a camera.
        cc.createConference(confMgr, userId, podId);
    }

    @Override
    public void onGetConfmgrFromUserIdFailure(String error) {
        showDialog("Start Meeting", error);
    }

    @Override
    public void onCreateConferenceSuccess(PodMgrResponseDataSource p, String startTime, String sessionID, String moderatorID,
                                          String rtsp, String SIP, boolean audioOnly, String audioBridgeNumber) {
        // createConference stores the new ID in CurrentConferenceInfo before its success callback,
        // whose arguments do not carry it.
        confId = CurrentConferenceInfo.getInstance().get_confID();
        sessionId = sessionID;
        cc.startTranscoder(confMgr, confId, sessionId, podId);
    }

    @Override
    public void onCreateConferenceFailure(int error, String errorString, String reason) {
        showDialog("Start Meeting", errorString);
    }

    @Override
    public void onJoinConferenceSuccess(String startTime, String sessionID, String rtsp, boolean audioOnly) {
        sessionId = sessionID;
        // A joined meeting starts its transcoder without a camera.
        cc.startTranscoder(confMgr, confId, sessionId, null);
    }

    @Override
    public void onJoinConferenceFailure(int error, String errorString, String reason) {
        showDialog("Join Meeting", errorString);
    }

    @Override
    public void onStartTranscoderSuccess(String conferenceID, String sessionID, String podID, boolean transDiff,
                                         String transcoderIP, String videoPort, String audioPort, String videoRTSPURL,
                                         String audioRTSPURL, String audioAACRTSPURL, String[] url, String[] uri,
                                         String resolution, String bitrate, String fps, String aspect, String profile,
                                         String codec, String password, String mode) {
        rtspUrl = videoRTSPURL;
        srtpKey = password;
        // GLPlayer reads ip;cloudRecvPort;cloudXmitPort;selfRecvPort;selfXmitPort;mime
        audioParams = transcoderIP + ";" + audioPort + ";" + AUDIO_SELF_RECV_PORT + ";" + AUDIO_SELF_XMIT_PORT + ";" + codec;
        // Fetched after the transcoder starts, for the camera IDs, aliases, dial-in number and
        // passcode that startPlayer hands to GLListener.
        cc.fetchConference(confMgr, confId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                ConfDataSource.ConferenceInfo.ConferenceData c = gson.fromJson(CloudClient.stringToReader(content),
                        ConfDataSource.class).response.conference_info;
                PodMgrResponseDataSource.PodInfo.PodData[] pods = gson.fromJson(CloudClient.stringToReader(content),
                        PodMgrResponseDataSource.class).response.pod_info;
                String[] aliases = new String[pods.length];
                // aliases[i] is the alias of pod_info[i], so the array keeps the answer's order.
                for (int i = 0; i < pods.length; i++) {
                    aliases[i] = pods[i].pod_alias;
                }
                startPlayer(c.audio_bridge_num, c.audio_bridge_passcode, c.pod_id, aliases);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showConnectionDialog();
            }
        });
    }

    @Override
    public void onStartTranscoderFailure(int error, String errorString, String reason) {
        showDialog("Start Meeting", errorString);
    }

    @Override
    public void onSRVLookupSuccess(String url) {
        // The shown CloudClient requests never call this or the three callbacks below it; they
        // only log.
        Log.d(TAG, "onSRVLookupSuccess: " + url);
    }

    @Override
    public void onSRVLookupFailure(String error) {
        Log.d(TAG, "onSRVLookupFailure: " + error);
    }

    @Override
    public void onFirmwareUpdateSuccess(int status, String podID, String reason) {
        Log.d(TAG, "onFirmwareUpdateSuccess: " + podID);
    }

    @Override
    public void onFirmwareUpdateFailure(int error, String errorString) {
        Log.d(TAG, "onFirmwareUpdateFailure: " + errorString);
    }
}
