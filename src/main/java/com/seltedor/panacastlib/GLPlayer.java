/*
 * Shows a video stream or local file fullscreen on an OpenGL surface that can be panned and
 * zoomed. It also manages call audio, routing and lifecycle around the playback. onCreate reads
 * the launching intent's extras and decides between two paths. Non-rtsp URLs (and demo or forced
 * mode) use an Android MediaPlayer with a MediaController. rtsp URLs use a Decoder that is created
 * only when the surface exists. surfaceCreated is the only caller of startPreview, which is why
 * the surfaceCreated, mPausing and playing flags gate it. Touch, key and configuration events move
 * a GLCamera taken from PTZSurfaceView. Most lifecycle and UI events are forwarded to an optional
 * GLEventListener, and dialogHandler moves error, dialog and tick work onto the thread that ran
 * onCreate.
 */
package com.seltedor.panacastlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * SurfaceHolder.Callback lets the GL surface's creation and destruction start and stop playback.
 * MediaPlayerControl lets the MediaController drive mediaPlayer. OnClickListener forwards clicks
 * to glListener.
 */
@SuppressWarnings("ResourceType")
public class GLPlayer extends Activity implements SurfaceHolder.Callback, android.view.View.OnClickListener, MediaController.MediaPlayerControl {

    public final static int LEFT_EDGE=0;
    public final static  int RIGHT_EDGE=1;
    public final   static int TOP_EDGE=2;
    public final   static int BUTTOM_EDGE=3;

    private static final String TAG = GLPlayer.class.getSimpleName();

    public boolean isLync() {
        return isLync;
    }

    /**
     * Set by surfaceCreated and onConfigurationChanged, then pushed to the camera on double tap
     * and on the zoom keys.
     */
    private boolean isLandscape =false;

    /**
     * The flag reaches the decoder only inside startPreview, so it must be set before the surface
     * is created. It also stops updateAudioSourceImage from restarting audio playback.
     */
    public void setLync(boolean lync) {
        isLync = lync;
    }

    private boolean isLync = false;

    private PTZSurfaceView glSurfaceView;
    private GLRenderer renderer;
    /**
     * Both stay 0 until the first surfaceCreated or a configuration change. In landscape, height
     * gets the display's x size and width its y size; in portrait it is the reverse. They are the
     * bases for the double-tap zoom levels.
     */
    private float height=0f, width=0f;
    /**
     * Overwritten with the voice-call stream volume on every onPause.
     */
    private int currentVolume=5;
    /**
     * Set by any move or scroll event and cleared on ACTION_UP. It lets onTouchEvent tell a tap
     * from a drag.
     */
    boolean moved = false;

    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    private View controlPanel = null;
    private LayoutInflater mLayoutInflater;
    /**
     * True between onPause and onResume. While set, startPreview refuses to start.
     */
    private boolean mPausing = false;
    /**
     * Set once in surfaceCreated and never cleared, so a later surfaceCreated can still start
     * preview.
     */
    private boolean surfaceCreated = false;

    private Decoder decoder = null;

    private String url = "";
    private String srtpKey = "";
    private String recordFile = "";

    private boolean filePlaybackMode;
    /**
     * True whenever the "recordFile" extra is non-empty. It is rejected together with file
     * playback or forced MediaPlayer.
     */
    private boolean fileRecordMode;
    private boolean unwrapMode = true;

    /**
     * Screen position of the last ACTION_DOWN, compared with the ACTION_UP position to detect a
     * tap.
     */
    int startingX=0;
    int startingY=0;

    /**
     * Cleared by the first onPause, so surfaceCreated sets the initial zoom only once and a resume
     * keeps the user's zoom.
     */
    public boolean firstTimeLoading = true;
    /**
     * Flipped on each tap; the new value is passed to handleScreenTouch.
     */
    private boolean showMenu = true;


    /**
     * Created in onCreate and null before that. The public posting methods go through it so that
     * closePlayer, dialogs and listener callbacks run on its thread, not the caller's.
     */
    public Handler dialogHandler;
    private static final int SHOW_MSG = 3;
    private static final int HANDLE_ERROR = 1;
    private static final int UPDATE_REC_TIME = 2;
    private static final int REQ_I_FRAME = 4;
    private static final int UPDATE_PLAYBACK_TICK = 5;

    /**
     * D-pad and zoom key codes handled in onKeyDown, for remotes and keyboards.
     */
    private static final int UP_IR = KeyEvent.KEYCODE_DPAD_UP;
    private static final int DOWN_IR = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int LEFT_IR = KeyEvent.KEYCODE_DPAD_LEFT;
    private static final int RIGHT_IR = KeyEvent.KEYCODE_DPAD_RIGHT;
    private static final int ZOOM_IN_IR = KeyEvent.KEYCODE_ZOOM_IN;
    private static final int ZOOM_OUT_IR = KeyEvent.KEYCODE_ZOOM_OUT;

    /**
     * Non-null only in file-playback or forced-MediaPlayer mode. Which of it and decoder is set
     * decides the startPreview and surfaceDestroyed paths. closePlayer nulls it.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Copied into useHwDecoder in onCreate, so the "recordPlaybackLiveMode" extra chooses hardware
     * decoding.
     */
    private boolean recordPlaybackLiveMode = true;
    private boolean forceMediaPlayer = false;
    /**
     * Bound to the thread that constructs the activity. onPrepared uses it to show the
     * MediaController.
     */
    private Handler handler = new Handler();
    private MediaController mediaController;
    private boolean useHwDecoder = true;
    private RelativeLayout.LayoutParams controlPanelLayoutParams;
    private GLEventListener glListener = null;
    /**
     * Static and public, so it outlives this instance. It is reassigned in onCreate and
     * surfaceCreated.
     */
    public static AudioManager audioManager = null;
    /**
     * -1 means no control-panel layout is inflated.
     */
    private int layoutId = -1;
    /**
     * Set once a player or decoder is started and cleared by closePlayer. It stops startPreview
     * from starting twice.
     */
    private boolean playing = false;

    /**
     * Filled from the six-part "audioParams" extra. audioSendTo and audioRecvFrom stay null unless
     * both self ports parse to non-zero values, and that is what the Decoder receives.
     */
    private String audioIPAddr;
    private String audioSendTo;
    private String audioRecvFrom;
    private int audioSelfRtpRecvPort = 0;
    private int audioSelfRtpXmitPort = 0;
    private String audioMimeType;

    /**
     * A demo run is always treated as file playback and skips the file-existence check.
     */
    private boolean isDemo = false;
    /**
     * Speakerphone state before onCreate forced it on; onDestroy puts it back.
     */
    private boolean speakerPhoneWasOn = false;
    /**
     * The user's video and audio choices, reapplied to the decoder in onResume. playAudio is also
     * checked when a phone call ends and when the audio source changes.
     */
    private boolean showVideo = true;
    public boolean playAudio = true;

    /**
     * Registered in onStart. The listener is removed in onDestroy, the receiver in onStop.
     */
    TelephonyManager telephonyManager;
    public HeadsetPlugReceiver headsetPlugReceiver;

    // Mutes audio while a call is ringing or active and restores it when the call ends
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both stop decoder playback and microphone input and mute the
            // music stream, so the call gets the audio path.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (decoder!= null) {
                    decoder.stopAudio();
                    decoder.stopAudioInput();
                }
                if (audioManager != null) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }

            } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                if (decoder!= null) {
                    if(playAudio)
                        decoder.playAudio();
                    decoder.startAudioInput();
                    if(glListener!=null)
                        glListener.handleSurfaceCreate(GLPlayer.this);
                }
                if (audioManager != null) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }
            } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (decoder != null) {
                    decoder.stopAudio();
                    decoder.stopAudioInput();
                }
                if (audioManager != null) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }

            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature in setFullscreen must run before setContentView at the end of this
        // method; otherwise Android throws.
        super.onCreate(savedInstanceState);

        // force fullscreen anyway
        setFullscreen();
        disableScreenTurnOff();


        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // With no extras, url stays "" and the activity ends with INVALID_URL. The rest of the
        // setup still runs.
        if(bundle != null) {
            url = bundle.getString("url","");
            srtpKey = bundle.getString("srtpKey","");
            recordFile = bundle.getString("recordFile","");
            recordPlaybackLiveMode = bundle.getBoolean("recordPlaybackLiveMode", true);
            unwrapMode = bundle.getBoolean("unwrapMode", true);
            // The listener can come as a direct parcelable or nested in a bundle under
            // glListenerBundleKey. The direct key wins. Any exception while reading it, such as a
            // failed cast, leaves the player with no listener.
            String glListenerBundleKey = "glListenerBundleKey";
            String glListenerKey = "glListener";
            try {
                if (bundle.containsKey(glListenerKey)) {
                    Log.d(TAG, "intent contains key: " + glListenerKey);
                    glListener = (GLEventListener) bundle.getParcelable(glListenerKey);
                } else if (bundle.containsKey(glListenerBundleKey)) {
                    Log.d(TAG, "intent contains bundle key: " + glListenerBundleKey);
                    Bundle glListenerBundle = bundle.getBundle(glListenerBundleKey);
                    glListener = (GLEventListener) glListenerBundle.getParcelable(glListenerKey);
                    if (glListener == null) {
                        Log.d(TAG, "glListenerBundle doesn't contain glListener Key: " + glListenerKey);
                    }
                } else {
                    Log.d(TAG, "intent doesn't contain both key: " + glListenerBundleKey + " and " + glListenerKey);
                    glListener = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "onCreate: exception " + e);
                glListener = null;
            }
            layoutId = bundle.getInt("layoutId", -1);
            // Expected form is ip;cloudRecvPort;cloudXmitPort;selfRecvPort;selfXmitPort;mimeType.
            // String.split drops trailing empty fields, so an empty mime type gives five parts and
            // all audio parsing is skipped.
            audioParams = bundle.getString("audioParams", "");
            forceMediaPlayer = bundle.getBoolean("forceMediaPlayer", false);
            isDemo = bundle.getBoolean("isDemo", false);
            String[] audioParamParts = audioParams.split(";");
            if (audioParamParts.length == 6) {
                String audioCloudRtpRecvPort;
                String audioCloudRtpXmitPort;

                audioIPAddr = audioParamParts[0];
                audioCloudRtpRecvPort = audioParamParts[1];
                audioCloudRtpXmitPort = audioParamParts[2];
                // If either self port is not a number, both are reset to 0, which disables the
                // send and receive addresses below.
                try {
                    audioSelfRtpRecvPort = Integer.parseInt(audioParamParts[3]);
                    audioSelfRtpXmitPort = Integer.parseInt(audioParamParts[4]);
                } catch (Exception e) {
                    audioSelfRtpRecvPort = 0;
                    audioSelfRtpXmitPort = 0;
                }
                audioMimeType = audioParamParts[5];
                if (audioSelfRtpRecvPort == 0 || audioSelfRtpXmitPort == 0) {
                    Log.d(TAG, "invalid self send/recv port specified recv: " + audioSelfRtpRecvPort + " xmit: " + audioSelfRtpXmitPort);
                } else {
                    // With parts A;p1;p2;p3;p4;m, the cloud's receive port is where audio is sent
                    // (audioSendTo "A:p1") and its transmit port is where audio comes from
                    // (audioRecvFrom "A:p2").
                    audioSendTo = audioIPAddr + ":" + audioCloudRtpRecvPort;
                    audioRecvFrom = audioIPAddr + ":" + audioCloudRtpXmitPort;
                    Log.d(TAG, "parsed audioIPAddr as " + audioIPAddr);
                    Log.d(TAG, "parsed audioSendTo as " + audioSendTo);
                    Log.d(TAG, "parsed audioRecvFrom as " + audioRecvFrom);
                    Log.d(TAG, "parsed audioSelfRtpRecvPort as " + audioSelfRtpRecvPort);
                    Log.d(TAG, "parsed audioSelfRtpXmitPort as " + audioSelfRtpXmitPort);
                    Log.d(TAG, "parsed audioMimeType as " + audioMimeType);
                }
            }
        }

        // Hardware decoding is tied to recordPlaybackLiveMode; there is no separate extra for it.
        useHwDecoder = recordPlaybackLiveMode;

        if (!isDemo) {
            filePlaybackMode = !url.startsWith("rtsp://");
        } else {
            filePlaybackMode = true;
        }

        if (url.isEmpty()) {
            // finish() does not leave onCreate; setup runs to the end and the activity closes
            // afterwards.
            returnBack(Constants.INVALID_URL);
        } else if (!isDemo && filePlaybackMode && !validFile(url)) {
            returnBack(Constants.INVALID_FILE);
        }

        fileRecordMode = !recordFile.isEmpty();

        // Each failed check calls setResult again, so if several fail the caller receives the last
        // error code.
        if (filePlaybackMode && fileRecordMode) {
            Log.d(TAG, "cannot specify both a file playback and a file record intent");
            returnBack(Constants.INVALID_FILE);
        }

        if (forceMediaPlayer && fileRecordMode) {
            Log.d(TAG, "cannot record in mediaplayer mode");
            returnBack(Constants.INVALID_FILE);
        }

        Log.d(TAG, "url = " + url);
        Log.d(TAG, "recordFile = " + recordFile);
        Log.d(TAG, "recordPlaybackLiveMode = " + recordPlaybackLiveMode);
        Log.d(TAG, "useHwDecoder = " + useHwDecoder);
        Log.d(TAG, "glListener = " + glListener);

        if (glListener == null) {
            Log.d(TAG, "User does not want callbacks : glListener == null; layoutId = " + layoutId);
        }
        else if(!(glListener instanceof GLEventListener)) {
            Log.d(TAG, "glListener is not an instance of GLEventListener");
            returnBack(Constants.INVALID_LISTENER);
        }

        // MediaPlayer is used for file playback or when forced; otherwise both stay null and
        // startPreview builds a Decoder.
        if (filePlaybackMode || forceMediaPlayer) {
            Log.d(TAG,"onCreate: creating a new mediaplayer");
            mediaPlayer = new MediaPlayer();
            mediaController = new MediaController(this, true);
        } else {
            Log.d(TAG,"onCreate: *not* creating a new mediaplayer");
            mediaPlayer = null;
            mediaController = null;
        }

        Log.d(TAG, "fileRecordMode = " + fileRecordMode);
        // The surface view is given mediaPlayer, which may be null. The renderer is taken from it.
        // Registering this activity as the holder callback is what later triggers surfaceCreated
        // and startPreview.
        glSurfaceView = new PTZSurfaceView(this, mediaPlayer);
        renderer = glSurfaceView.getRenderer();
        glSurfaceView.getHolder().addCallback(this);

        createGestureHandler(glSurfaceView);

        dialogHandler = new Handler(){
            @Override
            public void handleMessage(Message msg)  {
                switch (msg.what) {
                    // arg1 carries the error code from handleError. The player is closed before
                    // the activity finishes with RESULT_CANCELED.
                    case HANDLE_ERROR:
                        closePlayer();
                        returnBack(msg.arg1);
                        break;
                    case SHOW_MSG:
                        showErrorDialog(msg);
                        break;
                    case UPDATE_REC_TIME:
                        if (glListener != null) {
                            glListener.handleRecordingTimeUpdate();
                        }
                        break;
                    case REQ_I_FRAME:
                        if (glListener!= null) {
                            glListener.handleDecodeStart();
                        }
                        break;
                    // The tick loop starts from onPrepared and re-posts itself every 500 ms. It
                    // stops as soon as the listener or mediaPlayer is null, for example after
                    // closePlayer.
                    case UPDATE_PLAYBACK_TICK:
                        Log.d(TAG,"dialogHandler: got a UPDATE_PLAYBACK_TICK msg");
                        if(glListener!=null && mediaPlayer != null) {
                            glListener.handlePlaybackTick(mediaPlayer.getCurrentPosition(),GLPlayer.this);
                            // continue every 500 ms
                            sendEmptyMessageDelayed(UPDATE_PLAYBACK_TICK, 500);
                        }
                        break;
                }
            }
        };

        RelativeLayout mainLayout = new RelativeLayout(this);
        Log.d(TAG,"GLPlayer: layoutId = " + layoutId);
        // The panel is inflated only for a valid layoutId. A failed inflate just leaves the
        // activity with no panel. The listener wires its views only when both the panel and the
        // listener exist.
        if(layoutId!= -1) {
            mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                controlPanel = mLayoutInflater.inflate(layoutId, null);
            } catch (Exception e) {
                Log.d(TAG, "cannot inflate layout " + layoutId);
                controlPanel = null;
            }

            if (controlPanel != null && glListener!=null) {
                glListener.hookListeners(controlPanel,this);
            }
        }

        // RelativeLayout draws children in the order they are added, so the surface goes first and
        // the control panel is drawn on top of it.
        mainLayout.addView(glSurfaceView);

        if (controlPanel != null) {
            controlPanelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            controlPanel.setLayoutParams(controlPanelLayoutParams);
            mainLayout.addView(controlPanel);
        }

        setContentView(mainLayout);

        // Saves the current speakerphone state before forcing it on; onDestroy restores the saved
        // value.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        speakerPhoneWasOn = audioManager.isSpeakerphoneOn();
        Log.d(TAG, "onCreate: setting speakerphone on; speakerWasOn = " + speakerPhoneWasOn);
        audioManager.setSpeakerphoneOn(true);

        // Paired with unregisterBroadcastReceiver in onDestroy, so listener broadcasts arrive for
        // the whole life of the activity, not only while it is started.
        registerBroadcastReceiver();

        Log.d(TAG,"onCreate: done");
    }

    /**
     * Returns true only for an existing, readable path. Any exception while checking, such as a
     * security exception, gives false.
     */
    private boolean validFile(String url) {
        boolean valid = false;
        try {
            File f = new File(url);
            if(f.exists() && f.canRead()) {
                valid = true;
            }

        }
        catch(Exception e){
            e.printStackTrace();
            Log.d(TAG, "invalidFile: " + url + " is an invalid file" + e.getMessage().toString());
        }
        return valid;
    }

    /**
     * Closes the player and finishes with RESULT_OK, carrying the caller's "leave" flag in the
     * result intent.
     */
    public void terminate(boolean leave) {
        Log.d(TAG, "terminate called - boolean leave = " + leave);
        closePlayer();
        Intent output = new Intent();
        output.putExtra("leave", leave);
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * Same as terminate(boolean) but the result intent has no "leave" extra.
     */
    public void terminate() {
        Log.d(TAG, "terminate called");
        closePlayer();
        Intent output = new Intent();
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * Only sets RESULT_CANCELED with the code and finishes. It does not close the player, so
     * HANDLE_ERROR calls closePlayer first.
     */
    private void  returnBack(int errorCode){
        Intent output = new Intent();
        output.putExtra("errorCode", errorCode);
        setResult(RESULT_CANCELED, output);
        finish();
    }

    /**
     * Posting instead of acting directly makes closePlayer and finish run on dialogHandler's
     * thread rather than the caller's.
     */
    public void handleError(final int errorId) {
        Message m = dialogHandler.obtainMessage(HANDLE_ERROR, errorId, 0);
        dialogHandler.sendMessage(m);
    }

    /**
     * Title and message travel as a two-element array in Message.obj, which showErrorDialog
     * unpacks.
     */
    public void showDialog(String title, String msg) {
        String [] titlemsg = new String[] {title, msg};
        Message m = dialogHandler.obtainMessage(SHOW_MSG, titlemsg);
        dialogHandler.sendMessage(m);
    }

    /**
     * Handed to dialogHandler, which calls handleRecordingTimeUpdate on the listener, if any.
     */
    public void showRecTime() {
        dialogHandler.sendMessage(dialogHandler.obtainMessage(UPDATE_REC_TIME));
    }

    /**
     * If the array or either string is null, the dialog is built but never shown. Because back is
     * blocked, OK is the only way to dismiss it.
     */
    private void showErrorDialog(Message msg) {
        final AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false); // This blocks the 'BACK' button
        String[] titlemsg = (String[])msg.obj;
        if(titlemsg == null || titlemsg[0] == null || titlemsg[1] == null )
            return;

        ad.setTitle(titlemsg[0]);
        ad.setMessage(titlemsg[1]);
        Log.d(TAG,"showErrorDialog: got a msg with what = " + msg.what + " title = " + titlemsg[0] + " msg = " + titlemsg[1]);

        ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ad.dismiss();
            }
        });
        ad.show();

    }

    public boolean isUnwrapMode() {
        return unwrapMode;
    }

    private void disableScreenTurnOff() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void setFullscreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Null when no renderer exists; otherwise the renderer's own array is returned.
     */
    public boolean[] getEdgeVisibility() {
        return renderer == null ? null: renderer.getEdgeVisibility();
    }

    private void createGestureHandler(final PTZSurfaceView view) {

        // onScroll pans by the drag distance divided by the zoom. For example, a 50 px drag at
        // scale 2 moves lookAt by 25. The int cast truncates, so at scale 4 a 3 px step adds 0.
        // Any inertia is cancelled.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                GLCamera camera = view.getCamera();
                camera.setLookAtX(camera.getLookAtX() + (int) (distanceX / camera.getScale()));
                camera.setLookAtY(camera.getLookAtY() + (int) (distanceY / camera.getScale()));
                camera.setVelocityX(0);
                camera.setVelocityY(0);
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                GLCamera camera = view.getCamera();
                camera.setVelocityX(velocityX / 1000f / camera.getScale());
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e1) {
                GLCamera camera = view.getCamera();
                camera.setVelocityX(0);
                camera.setVelocityY(0);
                camera.setLookAtX(0);
                camera.setLookAtY(0);
                camera.setLandscape(isLandscape);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    float minScaleSize = height / Constants.RESOLUTION_CONSTANT_PORTRAIT;
                    if (camera.getScale() > minScaleSize) {
                        camera.setScale(minScaleSize);
                    } else {
                        float maxScaleSize = width / Constants.FULL_ZOOM_CONSTANT;
                        camera.setScale(maxScaleSize);
                    }
                } else {
                    // In portrait the test uses the ceiling of the fit zoom. With a fit of 2.4 the
                    // threshold is 3, so a scale of 2.8 jumps to full zoom instead of returning to
                    // 2.4.
                    float minScaleSize = width / Constants.RESOLUTION_CONSTANT_PORTRAIT;
                    float newScaleSize = (float) Math.ceil(minScaleSize);
                    if (camera.getScale() > newScaleSize) {
                        camera.setScale(minScaleSize);
                    } else {
                        float maxScaleSize = height / Constants.FULL_ZOOM_CONSTANT;
                        camera.setScale(maxScaleSize);
                    }
                }
                return super.onDoubleTap(e1);
            }

        });
        // With long press disabled, a press-and-hold followed by a move still produces onScroll.
        gestureDetector.setIsLongpressEnabled(false);

        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            private float initialScaling;
            private long latestScalingTime;

            // The superclass's onScale returns false, so the detector keeps its reference span
            // from the gesture start. getScaleFactor is then cumulative, which is why it
            // multiplies the starting scale. For example, 2.0 with fingers spread to 1.5x span
            // gives 3.0.
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                GLCamera camera = view.getCamera();
                camera.setScale(initialScaling * detector.getScaleFactor());
                camera.setVelocityZ(0f);
                latestScalingTime = detector.getEventTime();
                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                GLCamera camera = view.getCamera();
                initialScaling = camera.getScale();
                // The focus is stored relative to the view centre. For example, on a view 1080 px
                // wide, a focus x of 700 becomes 160.
                camera.setScaleFocusX(detector.getFocusX() - view.getWidth() / 2);
                camera.setScaleFocusY(detector.getFocusY() - view.getHeight() / 2);
                latestScalingTime = detector.getEventTime();
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Gestures with a time delta under 100 ms leave no zoom inertia. Otherwise
                // velocityZ is (1 - factor) per ms since the last onScale. For example, factor 1.2
                // over 20 ms gives -0.01. A zero delta skips it.
                if (detector.getTimeDelta() >= 100) {
                    float scaleFactor = detector.getScaleFactor();
                    long delta = detector.getEventTime() - latestScalingTime;
                    if (delta > 0) {
                        GLCamera camera = view.getCamera();
                        float velocityZ = (1f - scaleFactor) / delta;
                        camera.setVelocityZ(velocityZ);
                    }
                }
                super.onScaleEnd(detector);
            }
        });
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean handled = false;

        GLCamera camera = glSurfaceView.getCamera();
        if (camera != null) {
            handled = true;
            int distanceX = 25;
            int distanceY = 25;
            float scaleFactor = 1.05f;
            switch (keyCode) {
                case UP_IR : // up
                    camera.setLookAtY(camera.getLookAtY() + (int)(-distanceY / camera.getScale()));
                    camera.setVelocityY(0);
                    break;
                case DOWN_IR : // down
                    camera.setLookAtY(camera.getLookAtY() + (int)(distanceY / camera.getScale()));
                    camera.setVelocityY(0);
                    break;
                case LEFT_IR: // left
                    camera.setLookAtX(camera.getLookAtX() + (int)(-distanceX / camera.getScale()));
                    camera.setVelocityX(0);
                    break;
                case RIGHT_IR: // right
                    camera.setLookAtX(camera.getLookAtX() + (int)(distanceX / camera.getScale()));
                    camera.setVelocityX(0);
                    break;
                case ZOOM_IN_IR: // zoom in
                    camera.setLandscape(isLandscape);
                    camera.setScale(camera.getScale()*scaleFactor);
                    camera.setVelocityZ(0f);
                    break;
                case ZOOM_OUT_IR: // zoom out
                    camera.setLandscape(isLandscape);
                    camera.setScale(camera.getScale() / scaleFactor);
                    camera.setVelocityZ(0f);
                    break;
                default:
                    handled=false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Phone-state listening and headset receivers are tied to start and stop. The same receiver
     * object is registered for wired plug and Bluetooth headset connection changes, and the single
     * unregisterReceiver in onStop removes both.
     */
    protected void onStart()
    {
        super.onStart();


        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        headsetPlugReceiver = new HeadsetPlugReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        IntentFilter btFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(headsetPlugReceiver, intentFilter);
        registerReceiver(headsetPlugReceiver, btFilter);
    }

    @Override
    protected void onPause() {
        Log.d(TAG,"onPause called - stopping to render");
        // mPausing blocks startPreview until onResume. Clearing firstTimeLoading keeps
        // surfaceCreated from resetting the zoom after this pause.
        mPausing = true;
	    firstTimeLoading = false;
        if(decoder != null) {
            // Rendering stops but the decoder is kept; onResume restarts it according to showVideo
            // and playAudio.
            decoder.stopRendering(false);
        }

        if (audioManager!=null ) {
            currentVolume=audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
        // GLSurfaceView must be told of pause and resume to stop and restart its render thread.
        glSurfaceView.onPause();
        if(glListener!=null)
            glListener.handleOnPause(this);

        super.onPause();
    }

    private BroadcastReceiver broadcastReceiver = null;

    private void unregisterBroadcastReceiver() {
        if(broadcastReceiver !=null) {
            Log.d(TAG, "unregisterBroadcastReceiver: unregistering broadcast receiver");
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void registerBroadcastReceiver() {
        // Unregistering first keeps repeated calls from leaving an older receiver registered
        // alongside the new one.
        unregisterBroadcastReceiver();
        Log.d(TAG,"registerBroadcastReceiver: registering broadcast receiver");
        final GLPlayer player = this;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only GLPLAYER_BROADCAST_ACTION intents are forwarded. Exceptions thrown by the
                // listener are logged and swallowed, so they do not reach the receiver.
                if(intent.getAction()!=null) {
                    if (intent.getAction().equals(Constants.GLPLAYER_BROADCAST_ACTION)) {
                        if(glListener!=null) {
                            try {
                                glListener.handleBroadcastEvent(context, intent, player);
                            }
                            catch(Exception e) {
                                Log.d(TAG, "broadcastRecevier: exception caught executing broadcast callback: " + e);
                            }
                        }
                    }
                }
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter(
                Constants.GLPLAYER_BROADCAST_ACTION));
    }

    @Override
    public void onBackPressed() {
        if(glListener!=null) {
            Log.d(TAG, "onBackPressed called - calling glListener callback");
            glListener.handleBackPressed(this);
        }
        else {
            Log.d(TAG, "onBackPressed called - ignoring back pressed");
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Unregisters the headset receiver registered in onStart; the null check keeps a second
        // onStop from unregistering twice.
        if(headsetPlugReceiver != null){
            unregisterReceiver(headsetPlugReceiver);
            headsetPlugReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy called - destroying decoder");
        // The player and decoder are released first. Then phone listening stops, speakerphone
        // returns to its saved state, the listener is told, and the broadcast receiver is removed.
        closePlayer();
        super.onDestroy();
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if(audioManager!=null) {
            Log.d(TAG, "onDestroy: setting speakerphone to " + speakerPhoneWasOn);
            audioManager.setSpeakerphoneOn(speakerPhoneWasOn);
        }
        if(glListener!=null)
            glListener.handleOnDestroy(this);
        unregisterBroadcastReceiver();
        System.runFinalization();
    }

    @Override
    protected void onResume() {
        Log.d(TAG,"onResume called - restarting to render");
        mPausing = false;
        if(decoder != null) {
            if(showVideo==true )
                decoder.startRendering(true);


            if(playAudio==true)
                decoder.playAudio();
            else
                decoder.stopAudio();


        }
        glSurfaceView.onResume();
        if(glListener!=null)
            glListener.handleOnResume(this);
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only forwarded. url, modes and other extras are not read again from the new intent.
        super.onNewIntent(intent);
        if(glListener!=null)
            glListener.handleOnNewIntent(this, intent);
    }

    /**
     * Can be called more than once, since each resource is nulled after release. Resetting playing
     * lets a later startPreview start again.
     */
    public void closePlayer()
    {
        if(mediaController!=null)
            mediaController.hide();
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(decoder!=null){
            decoder.stopPreview();
            decoder.release();
            decoder=null;
        }
        playing = false;
    }

    /**
     * Runs only once the surface exists, while not paused or finishing, and when nothing is
     * playing yet. Failures are rethrown as RuntimeException.
     */
    public void startPreview()
    {
        if(!surfaceCreated || mPausing || isFinishing() || playing) return;

        if(mediaPlayer != null) {
            try {
                Log.d(TAG,"startPreview: setting mediaPlayer url to " + url);
                mediaPlayer.setDataSource(url);
                // playing is set before the prepared listener is attached. Playback itself begins
                // in onPrepared, not in this method.
                playing = true;
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.d(TAG,"starting to play, duration = " + mp.getDuration());
                        mediaPlayer.start();
                        mediaController.setMediaPlayer(GLPlayer.this);
                        mediaController.setAnchorView(glSurfaceView);
                        // Shows the controls for 8000 ms and starts the 500 ms playback tick loop
                        // in dialogHandler.
                        handler.post(new Runnable() {
                            public void run() {
                                mediaController.setEnabled(true);
                                mediaController.show(8000);
                                dialogHandler.sendEmptyMessage(UPDATE_PLAYBACK_TICK);
                            }
                        });
                    }

                });

            } catch (Exception e) {
                Log.d(TAG, "cannot instantiate media player on url " + url + " :exception " + e );
                throw new RuntimeException("Cannot instantiate media player");
            }
        }
        else {
            try {
                // The Decoder gets the stream URL, SRTP key, record path, decoder choice and
                // parsed audio ports and addresses; some of these may be null or 0. playing is set
                // only after startPreview succeeds.
                decoder = new Decoder(this, url, srtpKey, recordFile, useHwDecoder, audioSelfRtpRecvPort, audioSelfRtpXmitPort, audioSendTo, audioRecvFrom, audioMimeType);
                decoder.setLync(isLync);
                decoder.startPreview(glSurfaceView, renderer);
                playing=true;
            }
            catch(Exception e) {
                Log.d(TAG,"startPreview: cannot launch Decoder");
                throw new RuntimeException("Cannot instantiate decoder");
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set before startPreview because startPreview returns early while it is
        // false.
        surfaceCreated = true;
        Log.d(TAG,"surfaceCreated");
        startPreview();

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Audio routing is chosen only when playback audio is enabled. The source check that
        // follows reports the route to the listener either way.
        if (playAudio)
            setAudioSource();
        checkAudioSourceOnMeetingStart();
        GLCamera camera = glSurfaceView.getCamera();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Initial zoom is set only on first load and is the same in both orientations. For
        // example, a 1080x1920 portrait display and a 1920x1080 landscape display both use 1080 /
        // RESOLUTION_CONSTANT_PORTRAIT.
        if(firstTimeLoading) {
            float scaleTo;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                height = size.x;
                width = size.y;
                isLandscape = true;
                camera.setLandscape(isLandscape);
                camera.setCameraHeight(height);
                scaleTo = height / Constants.RESOLUTION_CONSTANT_PORTRAIT;
                camera.setScale(scaleTo);

            } else {
                height = size.y;
                width = size.x;
                isLandscape = false;
                camera.setLandscape(isLandscape);
                camera.setCameraHeight(width);
                scaleTo = width / Constants.RESOLUTION_CONSTANT_PORTRAIT;

                camera.setScale(scaleTo);

            }
        }

        if(glListener!=null)
            glListener.handleSurfaceCreate(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d(TAG, "Volume Up "+ audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d(TAG, "Volume Down "+ audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                break;
            default:
                handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Returns true for any Bluetooth headset profile state other than disconnected, including
     * connecting. Any exception, such as no adapter on the device, gives false.
     */
    public boolean isVoiceConnected()
    {
        boolean retval = false;
        try
        {
            if(BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothHeadset.HEADSET) != BluetoothHeadset.STATE_DISCONNECTED)
                retval = true;
            else
                retval = false;
        }
        catch(Exception e){
        }
        return  retval;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mediaPlayer != null) {
            Log.d(TAG,"surfaceDestroyed: closing");
            finish();
        }
        else {
            if(decoder != null)
                decoder.stopRendering(false);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Both detectors see every event, so one touch stream can pan, fling, double-tap and
        // pinch. Any touch also shows the media controls.
        gestureDetector.onTouchEvent(event);
        scaleGestureDetector.onTouchEvent(event);
        if(mediaController!=null)
            mediaController.show();
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            startingX = (int)event.getX();
            startingY = (int)event.getY();
        }
        if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL) {
             moved = true;
        }
        // A release within 20 px of the press on each axis counts as a tap even after small moves.
        // For example, a press at (100,100) and a release at (115,90) toggles the menu.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            int cX = (int)event.getX();
            int cY = (int)event.getY();

            int distanceX = cX - startingX;
            int distanceY = cY - startingY;
            // a tap or a very short move toggles the menu
            if(!moved || moved && Math.abs(distanceX) <= 20 && Math.abs(distanceY) <= 20) {
                if (showMenu == true)
                    showMenu = false;
                else
                    showMenu = true;
                if(glListener!=null)
                    glListener.handleScreenTouch(showMenu);
            }
            moved = false;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Sums the path length of pointer 0 from (x, y) through each historical sample to the current
     * position. For example, (0,0) to (3,4) to (3,8) gives 5 + 4 = 9.
     */
    float getDistance(float x, float y, MotionEvent ev)
    {
        float sum = 0;
        final int historySize = ev.getHistorySize();
        for(int h=0; h<historySize; h++){
            final float hx = ev.getHistoricalX(0, h);
            final float hy = ev.getHistoricalY(0, h);
            final float dx = (hx-x);
            final float dy = (hy-y);
            sum += Math.sqrt(dx*dx + dy*dy);
            x = hx;
            y = hy;
        }
        final float dx = (ev.getX(0)-x);
        final float dy = (ev.getY(0)-y);
        sum += Math.sqrt(dx*dx + dy*dy);

        return sum;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(glListener!=null)
            glListener.handleActivityResult(this,requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick : " );
        if(glListener!=null) {
            Log.d(TAG, "onClick : calling handleOnClickEvent");
            glListener.handleOnClickEvent(v, this);
        }
    }


     //Media Player Control interface
    @Override
    public void start() {
        if(mediaPlayer != null) {
            Log.d(TAG,"mediaPlayerControl: starting...");
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if(mediaPlayer != null) {
            Log.d(TAG,"mediaPlayerControl: pausing...");
            mediaPlayer.pause();
        }
    }

    /**
     * Without a MediaPlayer, duration and position report 0, as for an empty stream.
     */
    @Override
    public int getDuration() {
        if(mediaPlayer != null) {
            Log.d(TAG,"mediaPlayer: getDuration = "+ mediaPlayer.getDuration() );
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if(mediaPlayer != null) {
            Log.d(TAG,"mediaPlayer: getCurrentPosition = "+ mediaPlayer.getCurrentPosition() );
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int pos) {
        if(mediaPlayer != null) {
            Log.d(TAG,"mediaPlayer: seeking to "+ pos );
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        if(mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Buffering progress is never reported, and pausing and seeking are always advertised to the
     * MediaController.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        if (mediaPlayer != null) {
            return mediaPlayer.getAudioSessionId();
        }
        return 0;
    }

    /**
     * Handed to dialogHandler, which calls the listener's handleDecodeStart.
     */
    public void requestIFrame() {
        dialogHandler.sendMessage(dialogHandler.obtainMessage(REQ_I_FRAME));
    }

    /**
     * The flag is stored so onResume and the end of a call keep the choice. These audio and video
     * methods need a decoder: in MediaPlayer mode, or before startPreview, decoder is null and
     * they throw NullPointerException.
     */
    public void stopAudioPlayback() {
        playAudio=false;
        decoder.stopAudio();
    }

    public void startAudioPlayback() {
        playAudio=true;
        decoder.playAudio();
    }

    public void stopAudioInput() {
        decoder.stopAudioInput();
    }

    public void startAudioInput() {
        decoder.startAudioInput();
    }

    /**
     * startRendering(false) stops drawing. showVideo is kept so onResume does not turn video back
     * on.
     */
    public void stopVideo() {
        showVideo=false;
        decoder.startRendering(showVideo);
    }

    public void startVideo() {
        showVideo=true;
        decoder.startRendering(showVideo);
    }

    /**
     * Needed only in on-demand render mode; continuous mode redraws without a request.
     */
    public void requestRender() {
        if(glSurfaceView.getRenderMode() ==GLSurfaceView.RENDERMODE_WHEN_DIRTY)
            glSurfaceView.requestRender();
    }
    /**
     * The fit zoom is reapplied only when the current scale is at or below a threshold, 1 in
     * landscape and the portrait fit zoom in portrait. A user zoomed further in keeps their zoom.
     */
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        GLCamera camera = glSurfaceView.getCamera();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape =true;
            camera.setLandscape(isLandscape);
            width = size.y;
            height = size.x;
            camera.setCameraHeight(height);
            if(camera.getScale()<=1){
                float scaleTo = height / Constants.RESOLUTION_CONSTANT_PORTRAIT;
                camera.setScale(scaleTo);
            }
        } else {
            isLandscape =false;
            camera.setLandscape(isLandscape);
            width = size.x;
            height = size.y;
            camera.setCameraHeight(width);
            if(camera.getScale()<=height/Constants.RESOLUTION_CONSTANT_PORTRAIT){
                float scaleTo = width / Constants.RESOLUTION_CONSTANT_PORTRAIT;
                camera.setScale(scaleTo);
            }
        }
    }

    /**
     * Forwards the packet-loss fraction reported for the stream to the listener.
     */
    public void updatePacketLossStatus(int fraction) {
        if(glListener!=null)
            glListener.handlePacketStatusUpdate(this, fraction);
    }

    /**
     * Besides notifying the listener, this restarts decoder playback whenever a decoder exists,
     * audio is enabled and the session is not Lync.
     */
    public void updateAudioSourceImage(String source) {
        if(glListener!=null)
            glListener.handleAudioSourceChange(source);
        if(decoder != null)
            if(playAudio==true)
                if(!isLync)
                    startAudioPlayback();
    }

    private String audioParams;

    /**
     * Reports a source only when exactly one of Bluetooth A2DP, wired headset or speakerphone is
     * on. For example, with a wired headset plugged in while speakerphone is still forced on,
     * nothing is reported.
     */
    private void checkAudioSourceOnMeetingStart(){
        boolean isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        boolean isHeadPhoneOn = audioManager.isWiredHeadsetOn();
        boolean isBluetoothOn = audioManager.isBluetoothA2dpOn();

        if(!isBluetoothOn && isHeadPhoneOn && !isSpeakerPhoneOn) {
            updateAudioSourceImage(Constants.AUDIO_SOURCE_HEADSET);
        }
        else if(isBluetoothOn && !isHeadPhoneOn && !isSpeakerPhoneOn){
           updateAudioSourceImage(Constants.AUDIO_SOURCE_BLUETOOTH);
        }
        else if(!isBluetoothOn && !isHeadPhoneOn && isSpeakerPhoneOn){
            updateAudioSourceImage(Constants.AUDIO_SOURCE_SPEAKER);
        }
    }


    /**
     * A request for the speaker is routed to a connected Bluetooth headset first, then a wired
     * headset, and only then the speaker; the source reported follows that choice. Any other value
     * turns speakerphone on and reports the speaker.
     */
    public void setAudioSource(String source){
        if(source.equals(Constants.AUDIO_SOURCE_SPEAKER)) {
            if (isVoiceConnected()) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                updateAudioSourceImage(Constants.AUDIO_SOURCE_BLUETOOTH);
            }
            else if(audioManager.isWiredHeadsetOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                updateAudioSourceImage(Constants.AUDIO_SOURCE_HEADSET);
            }
            else {
                updateAudioSourceImage(Constants.AUDIO_SOURCE_SPEAKER);
            }

        }else {
            audioManager.setSpeakerphoneOn(true);
            updateAudioSourceImage(Constants.AUDIO_SOURCE_SPEAKER);
        }

    }

    /**
     * Any combination other than a lone headset or lone A2DP, including all off, is reported as
     * speaker.
     */
    public String getAudioSource(){
        boolean isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        boolean isHeadPhoneOn = audioManager.isWiredHeadsetOn();
        boolean isBluetoothOn = audioManager.isBluetoothA2dpOn();

        if(!isBluetoothOn && isHeadPhoneOn && !isSpeakerPhoneOn) {
            return Constants.AUDIO_SOURCE_HEADSET;
        }
        else if(isBluetoothOn && !isHeadPhoneOn && !isSpeakerPhoneOn){
            return Constants.AUDIO_SOURCE_BLUETOOTH;
        }
        return Constants.AUDIO_SOURCE_SPEAKER;
    }

    /**
     * Priority is Bluetooth headset through SCO in call mode, then wired headset in normal mode
     * with speakerphone off, then speakerphone. Each branch also reports the source, which may
     * restart playback.
     */
    public void setAudioSource(){
        if(isVoiceConnected()) {
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            updateAudioSourceImage(Constants.AUDIO_SOURCE_BLUETOOTH);
        }
        else if(audioManager.isWiredHeadsetOn()) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            updateAudioSourceImage(Constants.AUDIO_SOURCE_HEADSET);
        }
        else {
            audioManager.setSpeakerphoneOn(true);
            updateAudioSourceImage(Constants.AUDIO_SOURCE_SPEAKER);
        }
    }

}
