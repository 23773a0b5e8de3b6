/*
 * Waits for the user to press the physical button on a pod, then finishes with a result as soon as
 * a press is confirmed or 30 seconds pass. A press can be confirmed in two ways. One is a
 * broadcast naming this pod, caught by a receiver that exists only between onResume and onPause.
 * The other is a once-a-second cloud query of the pod's last press time, which runs only when a
 * pod id was supplied. onCreate reads the ids from the launching intent, builds the JSON parser
 * and starts the timer and the poll. Every ending goes through returnBack, which tears all of this
 * down and echoes the ids back to the caller.
 */
package com.seltedor.panacast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.cloud.CloudClient;
import com.cloud.ConfDataSource;
import com.cloud.ConferenceDeserializer;
import com.cloud.PodMgrDataSourceDeserializer;
import com.cloud.PodMgrResponseDataSource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.Reader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ButtonPress extends Activity {
    private static final String TAG = ButtonPress.class.getSimpleName();
    /**
     * Shared by all instances; each onCreate registers the two deserializers on it and rebuilds
     * gson from it.
     */
    private static final GsonBuilder builder = new GsonBuilder();
    private static Gson gson;
    /**
     * A cloud-reported press counts when the cloud's current time minus the press time is under
     * this many seconds. Current 1000 and last press 985 give 15, which is accepted; last press
     * 960 gives 40, so polling goes on.
     */
    private static final int BUTTON_PRESS_GRACE_PERIOD_SECS = 30;
    private static final long BUTTONPRESS_GIVEUP_SECS = 30;
    private final CloudClient cc = new CloudClient(null);
    /**
     * Non-null only while registered. onPause and returnBack both null it after unregistering, so
     * it is never unregistered twice, which the platform rejects with an exception.
     */
    private BroadcastReceiver receiver;
    private AnimationDrawable buttonPressAnimation;
    /**
     * Handles to the expiry and poll tasks, cancelled and cleared by returnBack; pollHandler stays
     * null when no pod id was given.
     */
    private ScheduledFuture<?> endHandler;
    private ScheduledFuture<?> pollHandler;
    private ScheduledExecutorService scheduler;
    /**
     * Empty strings rather than null when the intent lacks the extra, so the equals and isEmpty
     * checks below have a value to work on.
     */
    private String podId = "";
    private String confId = "";
    private String userId = "";
    private String confMgr = "";
    private boolean isModerator = false;
    protected boolean firstTime = false;
    protected int firstButtonPressUTC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_button_press);
        ImageView iv = (ImageView) findViewById(R.id.buttonPressView);
        buttonPressAnimation = (AnimationDrawable) iv.getBackground();
        Log.d(TAG, "onCreate: buttonPressAnimation = " + buttonPressAnimation);
        if (getIntent().hasExtra(Consts.POD_ID_EXTRA)) {
            podId = getIntent().getStringExtra(Consts.POD_ID_EXTRA);
        } else {
            Log.d(TAG, "onCreate: no PodId in intent");
        }
        if (getIntent().hasExtra(Consts.USER_ID_EXTRA)) {
            userId = getIntent().getStringExtra(Consts.USER_ID_EXTRA);
        } else {
            Log.d(TAG, "onCreate: no userID in intent");
        }
        if (getIntent().hasExtra(Consts.CONFERENCE_ID_EXTRA)) {
            confId = getIntent().getStringExtra(Consts.CONFERENCE_ID_EXTRA);
        } else {
            Log.d(TAG, "onCreate: no confId in intent");
        }
        if (getIntent().hasExtra(Consts.IS_MODERATOR_EXTRA)) {
            isModerator = getIntent().getBooleanExtra(Consts.IS_MODERATOR_EXTRA, false);
        } else {
            Log.d(TAG, "onCreate: no isModerator in intent");
        }
        if (getIntent().hasExtra(Consts.CONFERENCE_MGR_EXTRA)) {
            confMgr = getIntent().getStringExtra(Consts.CONFERENCE_MGR_EXTRA);
        } else {
            Log.d(TAG, "onCreate: no confMgr in intent");
        }
        Log.d(TAG, "onCreate: podId = " + podId + " userId = " + userId + " confId = " + confId + " isModerator = " + isModerator + " confMgr = " + confMgr);
        builder.registerTypeAdapter(PodMgrResponseDataSource.class, new PodMgrDataSourceDeserializer());
        builder.registerTypeAdapter(ConfDataSource.class, new ConferenceDeserializer());
        gson = builder.create();
        // Must come after gson is built, because the poll task's response handler parses with
        // gson.
        setupExpirationAndPoll();
    }

    @Override
    public void onResume() {
        // A fresh receiver is made on every resume because onPause drops the previous one. It ends
        // the activity only when the BUTTON_PRESS extra equals this pod id; a press for another
        // pod is only logged, and the BUTTON_PRESS_UTC time is logged but never compared.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "got an action " + intent.getAction());
                if (intent.getAction().equals(Consts.BROADCAST_ACTION)) {
                    Log.d(TAG, "got a broadcast action");
                    if (intent.hasExtra(Consts.BUTTON_PRESS)) {
                        String forPodId = intent.getStringExtra(Consts.BUTTON_PRESS);
                        long utc = intent.getLongExtra(Consts.BUTTON_PRESS_UTC, -1);
                        Log.d(TAG, "Got a button press action: forPodId " + forPodId + " utc " + utc);
                        if (ButtonPress.this.podId.equals(forPodId)) {
                            returnBack(Consts.BUTTON_PRESSED_OK);
                        } else {
                            Log.d(TAG, "BroadcastReceiver: podId " + forPodId + " is not what we are looking for " + ButtonPress.this.podId);
                        }
                    } else {
                        Log.d(TAG, "no BUTTON_PRESS extra");
                    }
                }
            }
        };
        Log.d(TAG, "onResume: registering a broadcast receiver for action " + Consts.BROADCAST_ACTION);
        registerReceiver(receiver, new IntentFilter(Consts.BROADCAST_ACTION));
        Toast.makeText(this, "Please press the button on top of the camera.", Toast.LENGTH_LONG).show();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (receiver != null) {
            Log.d(TAG, "onResume: unregistering a broadcast receiver for action " + Consts.BROADCAST_ACTION);
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onPause();
    }

    /**
     * Builds the callback for one pod-info request. It reads the first pod_info entry, parses both
     * times as integers and calls returnBack(BUTTON_PRESSED_OK) when they fall within the grace
     * period. A missing field, an unparsable number, a response that yields no reader or a failed
     * request just returns, leaving the next poll or the expiry to end the activity.
     */
    private AsyncHttpResponseHandler getPodInfoHandler() {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Reader reader = CloudClient.stringToReader(response);
                if (reader != null) {
                    PodMgrResponseDataSource rootPod = gson.fromJson(reader, PodMgrResponseDataSource.class);
                    if (rootPod != null) {
                        String last_button_press = rootPod.response.pod_info[0].last_button_press;
                        String current_utc = rootPod.response.pod_info[0].current_utc;
                        int lastPressed;
                        int currentUTC;
                        if (last_button_press != null && current_utc != null) {
                            try {
                                lastPressed = Integer.parseInt(last_button_press);
                                currentUTC = Integer.parseInt(current_utc);
                            } catch (Exception e) {
                                Log.d(TAG, "getPodInfoHandler: caught " + e);
                                return;
                            }
                            Log.d(TAG, "getPodInfoHandler: lastPressed = " + lastPressed + " currentUTC = " + currentUTC);
                            if ((currentUTC - lastPressed) < BUTTON_PRESS_GRACE_PERIOD_SECS) {
                                Log.d(TAG, "getPodInfoHandler: button press detected!");
                                returnBack(Consts.BUTTON_PRESSED_OK);
                            }
                        }
                    } else {
                        Log.d(TAG, "getPodInfoHandler: got invalid response");
                    }
                } else {
                    Log.d(TAG, "getPodInfoHandler: cannot connect to the cloud");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d(TAG, "getPodInfoHandler: cannot connect to the cloud");
            }
        };

    }

    /**
     * Starts both timers on a fresh two-thread scheduler. The expiry runs once after
     * BUTTONPRESS_GIVEUP_SECS. The poll first runs after 500 ms and then 1000 ms after each run
     * completes, since a fixed delay is measured from the end of the previous run.
     */
    private void setupExpirationAndPoll() {
        scheduler = Executors.newScheduledThreadPool(2);
        Runnable endActivity = new Runnable() {
            public void run() {
                Log.d(TAG, "setupExpiration: expired");
                returnBack(Consts.BUTTON_PRESSED_EXPIRED);
            }
        };
        Runnable checkButtonPress = new Runnable() {
            public void run() {
                Log.d(TAG, "checking button press");
                cc.getPodInfo(confMgr, podId, getPodInfoHandler());
            }
        };
        this.endHandler = scheduler.schedule(endActivity, BUTTONPRESS_GIVEUP_SECS, TimeUnit.SECONDS);
        // Without a pod id there is nothing to query, so only the expiry or a broadcast carrying
        // an empty pod id can end the wait.
        if (!podId.isEmpty()) {
            this.pollHandler = scheduler.scheduleWithFixedDelay(checkButtonPress, 500, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Single exit point, reached from a scheduler thread on expiry, from the pod-info callback, or
     * from the receiver. synchronized keeps one caller's teardown from interleaving with
     * another's, and each resource is nulled after release so a later call skips it.
     */
    private synchronized void returnBack(int errorCode) {
        if (buttonPressAnimation != null) {
            buttonPressAnimation.stop();
            buttonPressAnimation = null;
        }
        if (endHandler != null) {
            endHandler.cancel(true);
            endHandler = null;
        }
        if (pollHandler != null) {
            pollHandler.cancel(true);
            pollHandler = null;
        }
        scheduler.shutdown();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        Intent output = new Intent();
        output.putExtra("errorCode", errorCode);
        output.putExtra(Consts.USER_ID_EXTRA, userId);
        output.putExtra(Consts.CONFERENCE_ID_EXTRA, confId);
        output.putExtra(Consts.IS_MODERATOR_EXTRA, isModerator);
        output.putExtra(Consts.POD_ID_EXTRA, podId);
        // Negative codes map to RESULT_CANCELED: BUTTON_PRESSED_EXPIRED (-1) gives a cancel and
        // BUTTON_PRESSED_OK (0) gives RESULT_OK. Either way the extras carry the code and all four
        // ids back.
        setResult(errorCode < 0 ? RESULT_CANCELED : RESULT_OK, output);
        Log.d(TAG, "returnBack: errorCode = " + errorCode);
        finish();
    }

    /**
     * Starts the animation only once the window has focus, because an AnimationDrawable started
     * during onCreate is not yet attached to a window. After returnBack has stopped and nulled it,
     * later focus changes leave it alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && buttonPressAnimation != null) {
            buttonPressAnimation.start();
        }
    }
}
