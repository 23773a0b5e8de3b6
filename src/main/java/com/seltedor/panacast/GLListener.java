/*
 * Handles the UI, lifecycle, broadcast, NFC and activity-result callbacks of a conference video
 * player and turns them into dialogs, audio toggles and asynchronous cloud requests. The cameras
 * in the meeting live in pods, which is kept in step with the CurrentConferenceInfo singleton
 * through addOrRemovePodToPodList. Adding a camera, whether from a QR scan, an NFC tag or a typed
 * ID, goes through the getConfMgrForPod, getPodInfo and addPod response handlers, sometimes by way
 * of a button-press activity, and ends in handleNewCameraAdded. The view fields stay null until
 * hookListeners binds them, so every callback that touches views relies on it having run first.
 * The isDialogShown flag is checked before the alert, add-camera and login dialogs are shown, and
 * the buttons of those dialogs clear it.
 */
package com.seltedor.panacast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltedor.panacastlib.Constants;
import com.seltedor.panacastlib.GLEventListener;
import com.seltedor.panacastlib.GLPlayer;
import com.cloud.CloudClient;
import com.cloud.ConfDataSource;
import com.cloud.ConfMgrResponseDataSource;
import com.cloud.ConferenceDeserializer;
import com.cloud.CurrentConferenceInfo;
import com.cloud.Pod;
import com.cloud.PodMgrDataSourceDeserializer;
import com.cloud.PodMgrResponseDataSource;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.client.android.CaptureActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Parcelable so the listener, with its join details and pod list, can travel inside an
 * Intent; CREATOR and the Parcel constructor rebuild it.
 */
@SuppressLint("DefaultLocale")
public class GLListener implements GLEventListener, Parcelable {
    /**
     * Message code used by showAlert. showDialog reads only msg.obj, so this value shows up only
     * in the log line.
     */
    private static final int SHOW_MSG = 1;
    /**
     * Request code for the ButtonPress activity started by getPodInfoHandler. handleActivityResult
     * matches on it, next to the literal 2 that the QR scanner uses.
     */
    private static final int BUTTON_PRESS_ACTIVITY = 3;
    /**
     * Created on demand when null in hookListeners, setAudioIn, handleSurfaceCreate and
     * handleOnResume. Other methods, such as handleAudioSourceChange and the dialog buttons, use
     * it without a null check.
     */
    PrivatePreferences settings;
    /**
     * String.format templates for invitations. The SMS one takes the join URL, audio bridge and
     * pin. The email one takes the join URL, conference ID, bridge and pin, and Html.fromHtml
     * turns its <br> tags into line breaks.
     */
    public static String INVITE_SMS_MESG = "Please join %s OR dial %s pin# %s";
    public static String INVITE_EMAIL_MESG = "Please Join %s <br>Meeting ID: %s <br> OR dial %s pin# %s";
    /**
     * Single parser built by getGson with custom deserializers; every response handler here
     * decodes through it.
     */
    private static final Gson gson = getGson();
    private static final String TAG = GLListener.class.getSimpleName();
    /**
     * Decides in handleOnClickEvent whether leaving offers to end the meeting for everyone, and is
     * passed to terminate when the conference ends.
     */
    private boolean isModerator = false;
    /**
     * Cloud identifiers of the current meeting, where an empty string means unknown.
     * showEndConfDialog and leaveConference skip their server calls when an ID they need is empty.
     */
    private String confId = "";
    private String confMgr = "";
    private String userId ="";
    private int lyncTaskID = -1;

    private boolean showTutorial = true;
    /**
     * Used when leaving and when setting the active pod. If it is empty, leaveConference
     * terminates locally without contacting the server.
     */
    private String sessionId = "";

    //Audio Variables
    private boolean audioOut = true;
    /**
     * audioIn tracks the microphone: the mic button toggles it and handleSurfaceCreate restores it
     * from settings.getMic(). audioOut is cleared by the mute choice in showAudioDialog and set by
     * its output choices. handleAudioSourceChange updates the icon only while audioOut is true.
     */
    private boolean audioIn = true;
    /**
     * Set in handleOnPause. handleOnResume uses it to refetch the conference once, then clears it.
     */
    public boolean isPaused = false;
    /**
     * Tells showLoginDialog where to go after a successful sign-in: to the add-camera choice for
     * an NFC camera ID, otherwise to the QR scanner.
     */
    public boolean isNFC = false;
    /**
     * Set while one of the guarded dialogs (showDialog, showAddCameraChoiceDialog,
     * showLoginDialog) is open. A dialog asked for while it is set is dropped, not queued.
     */
    public boolean isDialogShown = false;
    /**
     * Last output route seen by handleAudioSourceChange, or the route that was active when the
     * mute choice was made.
     */
    private String audioSource = Constants.AUDIO_SOURCE_SPEAKER;
    
    NotificationManager mNotificationManager;
    
    //GUI controls
    Button btnInvite, btnLeave,btnAudioStatus, btnMicStatus, btnVideoStatus;
    ImageButton btnCancel, btnMute, btnVideo, btnMic;
    RelativeLayout layoutMenu;   
    TextView txtUserName   ;
    //Tutorial views
    RelativeLayout layoutTutorial;
    ImageView imgGesture;
    TextView txtTutMessage;
    /**
     * Index into the tutorial image and message arrays. setTutorialView moves it through 0 to 7
     * and then wraps it.
     */
    int tutResCounter = 0;

    /**
     * Cameras in the meeting, in order; index 0 gives the initial username label and the target of
     * the I-frame request. Most reads and writes lock on the list itself, because network
     * callbacks, broadcasts and clicks all reach it.
     */
    private ArrayList<Pod> pods = new ArrayList<Pod>(0);

    // Opens the starting screen when the toast is clicked
    private OnClickWrapper onClickWrapper = new OnClickWrapper("onclickwrapper_one", new SuperToast.OnClickListener() {
        @Override
        public void onClick(View view, Parcelable token) {
            Intent intent = new Intent(view.getContext(), StartingActivity.class);
            view.getContext().startActivity(intent);
        }
    });

    /**
     * Rebuilds a listener from a parcel written by writeToParcel. Field initializers run first, so
     * pods exists before readList fills it. settings and the views stay null until the lifecycle
     * callbacks set them.
     */
    public GLListener(Parcel in) {
        readFromParcel( in );
    }

    /**
     * Copies the join details and builds pods from parallel arrays of IDs and aliases, registering
     * each new pod with the CurrentConferenceInfo singleton as well.
     */
    public GLListener( String joinUrl, String audioBridge, String audioBridgePin, String sessionID,
    boolean isModerator, String confId, String confMgr, String userId, String[] podID , String[] podAlias) {
        this.joinUrl = joinUrl;
        this.audioBridge = audioBridge;
        this.audioBridgePin = audioBridgePin;
        sessionId = sessionID;
        this.isModerator = isModerator;
        this.confId = confId;
        this.confMgr = confMgr;
        this.userId = userId;
        
        currentConfInfo = CurrentConferenceInfo.getInstance();
        for (int counter = 0; counter < podID.length; counter++) {
        	Pod newPod;
        	// When podAlias is shorter than podID, the ID doubles as the alias. IDs {A, B, C} with
        	// aliases {x} give pods (A, x), (B, B) and (C, C).
        	if (counter >= podAlias.length) 
        		newPod = new Pod(podID[counter],podID[counter]);
            else
            	newPod = new Pod(podID[counter],podAlias[counter]);
        	
        	pods.add(newPod);
            currentConfInfo.addPod(newPod);
        }
    }
    
    /**
     * Registers PodMgrDataSourceDeserializer and ConferenceDeserializer for the two response
     * types, so gson.fromJson on those classes runs the custom code.
     */
    private static Gson getGson() {
    	GsonBuilder b = new GsonBuilder();
    	b.registerTypeAdapter(PodMgrResponseDataSource.class, new PodMgrDataSourceDeserializer());
    	b.registerTypeAdapter(ConfDataSource.class, new ConferenceDeserializer());
        return b.create();
    }
    
    /**
     * Shows a non-cancelable OK dialog from a Message whose obj is a {title, message} String
     * array, as built by showAlert. A null array, or a null title or message, shows nothing. The
     * dialog appears only when isDialogShown is false, and OK clears the flag again.
     */
    private void showDialog(final GLPlayer glPlayer, Message msg) {
        final AlertDialog ad = new AlertDialog.Builder(glPlayer). create();
        ad.setCancelable(false); // This blocks the 'BACK' button
        String titlemsg[] = (String[]) msg.obj;
        if (titlemsg != null) {
	        ad.setTitle(titlemsg[0]);
	        ad.setMessage(titlemsg[1]);
	        if (titlemsg[0] == null || titlemsg[1] == null) return;
        
	        Log.d(TAG,"showDialog: got a msg with what = "+msg.what+" title = "+titlemsg[0]+" msg = "+titlemsg[1]);
	        ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	            	   isDialogShown = false; 
	                   ad.dismiss();                      
	               } 
	        }); 
	        if (!isDialogShown) {
	        	isDialogShown = true;
	        	ad.show();  
	        }
        }	        
    }


	// callbacks     

    @Override
    public void handleRecordingTimeUpdate() {}

    /**
     * Dispatches control-panel clicks by view ID; hookListeners made glPlayer the listener for
     * these buttons.
     */
    @Override
    public void handleOnClickEvent (View v, final GLPlayer glPlayer) {
        Log.d(TAG, "handleOnClickEvent: v.getId() = "+v.getId());
        switch (v.getId()) {
       
            // Closing the tutorial saves the choice, so handleSurfaceCreate skips the tutorial
            // later. Clearing showTutorial makes the running ShowTutorialTask cancel itself on its
            // next tick.
            case R.id.btnCancel:            	
            	settings.saveTutorialState(false);
                showTutorial = false;
                layoutTutorial.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                break;
            case R.id.btnMute:
                // When getIsLyncConf() is true, the speaker button calls launchLyncApp instead of
                // opening the audio dialog. Without usage-access permission it only opens the
                // system usage-access settings page, so the user has to press again after granting
                // it. ServiceFloating starts only when launchLyncApp returns true, and
                // handleOnResume stops it.
                if(settings.getIsLyncConf()){
                        TaskUsageManager tum = new TaskUsageManager(glPlayer.getApplicationContext());
                        if(!tum.isPermissionGranted()){
                            glPlayer.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        }
                        else{
                        if(tum.launchLyncApp(glPlayer)){
                            Intent i=new Intent(glPlayer,ServiceFloating.class);
                            glPlayer.startService(i);
                            } 
                        }
                }
                else{
                    showAudioDialog(glPlayer);
                }
                break;
                
            
            case R.id.btnLeave:
            	Log.d(TAG,"onClick: leave; isModerator = "+isModerator+" confId = "+confId);
                // Only a moderator with a known conference ID is offered the choice to end the
                // meeting; everyone else gets the plain leave dialog.
                if (isModerator && !confId.equals("")) {
                    showEndConfDialog(glPlayer);
                } 
                else {
                    showAttendeeLeaveConfDialog(glPlayer);
                }
                break;
            case R.id.btnMic:
                // In that mode the mic button mutes the system microphone through AudioManager
                // instead of the player's audio input, and nothing is saved to settings.
                if(settings.getIsLyncConf()){
                    AudioManager audioManager=(AudioManager)glPlayer.getSystemService(Context.AUDIO_SERVICE);
                     if(audioIn){
                         audioManager.setMicrophoneMute(true);
                         audioIn=false;
                         btnMic.setImageResource(R.drawable.btn_mute_mic);
                     }
                     else{
                         audioManager.setMicrophoneMute(false);
                         btnMic.setImageResource(R.drawable.btn_unmute_mic);
                         audioIn=true;
                     }
                }
                else{
                setAudioIn(glPlayer);
                
                }
                break;
            case R.id.btnCamera:
            	Log.d(TAG,"handleOnClickEvent: calling showSelectCameraDialog");
                showSelectCameraDialog(glPlayer);
                break;
            // The invite case runs on into default, which returns, so the switch ends there as
            // well.
            case R.id.btnInvite:
            	Log.d(TAG,"handleOnClickEvent: calling showInviteDialog");
                showInviteDialog(glPlayer);
            default: return;
        }
    }
    /**
     * Keeps the player on the headset when that is its current source, and otherwise switches it
     * to the speaker.
     */
    private void setAudioOut(GLPlayer glPlayer) {
        if(glPlayer.getAudioSource().equals(Constants.AUDIO_SOURCE_HEADSET)){
            glPlayer.setAudioSource(Constants.AUDIO_SOURCE_HEADSET);  
        }
        else{            
            glPlayer.setAudioSource(Constants.AUDIO_SOURCE_SPEAKER);
        }
    }
        
    /**
     * Toggles the player's audio input and the mic icon, then saves both audio flags with
     * saveAudioState. It does nothing when getIsLyncConf() is true, because handleOnClickEvent
     * handles the mic itself in that mode.
     */
    private void setAudioIn(final GLPlayer glPlayer) {
        if(settings == null)
            settings = new PrivatePreferences(glPlayer.getApplicationContext());
        
        if(!settings.getIsLyncConf()){
            if (audioIn){
            glPlayer.stopAudioInput();
            audioIn = false;
            btnMic.setImageResource(R.drawable.btn_mute_mic);        
            }
            else{
                glPlayer.startAudioInput();
                audioIn = true;
                btnMic.setImageResource(R.drawable.btn_unmute_mic);
            }
        settings.saveAudioState(audioIn,audioOut);
        }
    }
        
    /**
     * Binds every control-panel view field and routes the button clicks to glPlayer. Until this
     * runs the fields are null, and handleSurfaceCreate, handleScreenTouch and the other UI
     * callbacks dereference them.
     */
    @Override
    public void hookListeners(View controlPanel, final GLPlayer glPlayer) {
        btnInvite = (Button) controlPanel.findViewById (R.id.btnInvite);
        btnLeave = (Button) controlPanel.findViewById (R.id.btnLeave);
        btnMute = ( ImageButton ) controlPanel.findViewById (R.id.btnMute);
        btnMic = ( ImageButton ) controlPanel.findViewById (R.id.btnMic);
        btnVideo = ( ImageButton ) controlPanel.findViewById (R.id.btnCamera);
        layoutMenu = ( RelativeLayout ) controlPanel.findViewById (R.id.layoutMenu);
        txtUserName = ( TextView ) controlPanel.findViewById (R.id.txtUserName);
        txtTutMessage = ( TextView ) controlPanel.findViewById (R.id.txtsMesg);
        btnVideoStatus = (Button) controlPanel.findViewById (R.id.statusVideo);
        btnAudioStatus = (Button) controlPanel.findViewById (R.id.statusAudio);
        btnMicStatus = (Button) controlPanel.findViewById (R.id.statusMic);
        imgGesture = ( ImageView ) controlPanel.findViewById (R.id.imgGesture);
        btnCancel = (ImageButton) controlPanel.findViewById (R.id.btnCancel);
        layoutTutorial = ( RelativeLayout ) controlPanel.findViewById (R.id.layoutTutorial);

        // The status indicators stay hidden until handlePacketStatusUpdate makes the video one
        // visible.
        btnVideoStatus.setVisibility(View.INVISIBLE);
        btnAudioStatus.setVisibility(View.INVISIBLE);
        btnMicStatus.setVisibility(View.INVISIBLE);

        if(settings == null)
            settings = new PrivatePreferences(glPlayer.getApplicationContext());
        
        btnInvite.setOnClickListener(glPlayer);
        btnLeave.setOnClickListener(glPlayer);
        btnMute.setOnClickListener(glPlayer);
        btnMic.setOnClickListener(glPlayer);
        btnVideo.setOnClickListener(glPlayer);
        btnCancel.setOnClickListener(glPlayer);
        // Handles an NFC tag that launched the activity; tags read later arrive through
        // handleOnNewIntent.
        handleIntent(glPlayer.getIntent(),glPlayer); //handle if there is NFC intent

        
    }
    
    /**
     * Back is ignored. Leaving goes through the leave button and its dialogs.
     */
    @Override
    public void handleBackPressed(GLPlayer glPlayer) {
        Log.d(TAG,"handleBackPressed: ignoring");
    }
    
    /**
     * Starts a conference fetch off the UI thread when the activity resumes after a pause. The
     * result arrives through getConferenceInfoHandler, not onPostExecute, so the task itself
     * returns null.
     */
    private class FetchConferenceTask extends AsyncTask<String,Integer,String> {
        GLPlayer _glPlayer;
        public FetchConferenceTask(GLPlayer glPlayer) {
            _glPlayer = glPlayer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();        
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            CloudClient cc = new CloudClient(null);
            cc.fetchConference(confMgr, confId, getConferenceInfoHandler(confId,_glPlayer));
            return null;
        }
    }
 

    /**
     * Adds or removes one pod in both pods and CurrentConferenceInfo, and returns true only when
     * the list really changed. Adding an ID that is already there, or removing one that is absent,
     * just logs and returns false; callers use that to stay silent. Example: with pods [A, B], (C,
     * add) appends C and returns true; (A, add) returns false; (B, remove) drops B and returns
     * true.
     */
    private boolean addOrRemovePodToPodList(final String podId, String podAlias, boolean addPod) {
    	Log.d(TAG,"addOrRemovePodToPodList: add Pod: "+addPod);
        boolean success = false;
        boolean pod_found = false;
        int i;
        Log.d(TAG,"addOrRemovePodToPodList: Thread = "+Thread.currentThread().getName());
        
        synchronized (pods) {
	        // After this loop, i holds the index of the match whenever pod_found is true; the
	        // remove branch depends on that.
	        for (i = 0; i < pods.size(); i++) {
	            if (pods.get(i).get_ID().equals(podId)) {
	                pod_found = true;
	                break;
	            }
	        }
	        // Fetched again here so that the singleton changes together with pods.
	        currentConfInfo = CurrentConferenceInfo.getInstance();
	        if (!pod_found) {
	            if (addPod) {
	                Pod newPod = new Pod(podId, podAlias);
	                pods.add(newPod);
	                currentConfInfo.addPod(newPod);
	                success = true;
	            }
	            else
	            	Log.d(TAG,"addOrRemovePodToPodList: remove_pod: pod_id="+podId+" is not in the pod list");
	        }
	        else {
	            if (!addPod) {
	                Pod podToRemove = pods.get(i);
	                pods.remove(i);
	                currentConfInfo.removePod(podToRemove);
	                success = true;
	            } else
	                Log.d(TAG,"addOrRemovePodToPodList: add_pod: pod_id="+podId+" is already in the pod list");
	        }
	        return success;
	    }
    }
 
    /**
     * Handles three kinds of broadcast, checked in this order: pod added or removed, conference
     * ended, and app start or stop. Each acts only when the broadcast's conference ID equals
     * confId; a broadcast for another meeting is logged or ignored.
     */
    @Override
    public void handleBroadcastEvent(Context c, Intent intent, final GLPlayer glPlayer) {
        String forPodId;
        String forPodAlias;
        String forConfId;
        boolean podAdded;      
        Log.d(TAG,"handleBroadcastEvent: got a broadcast action");
        if (intent.hasExtra(Consts.ADD_REMOVE_POD)) {
        	podAdded = intent.getExtras().getBoolean(Consts.ADD_REMOVE_POD);
        	Log.d(TAG,"handleBroadcastEvent: ADD_REMOVE_POD found: podAdded = "+podAdded);
        	forPodId = intent.getStringExtra(Consts.POD_ID_EXTRA);
        	// get the alias if included
        	forPodAlias = intent.getStringExtra(Consts.POD_ALIAS_EXTRA);
        	// If no alias extra is present, the pod ID is used as the name.
        	if (forPodAlias == null)
        		forPodAlias = forPodId;
        	forConfId = intent.getStringExtra(Consts.CONFERENCE_ID_EXTRA);
       		// The alert appears only when the list really changed, so a repeated add or remove for
       		// the same pod stays silent.
       		if (forConfId.equals(confId) && addOrRemovePodToPodList(forPodId,forPodAlias,podAdded)) {
        		if (podAdded)
        			showAlert(glPlayer,"Camera Added","Camera "+ forPodId+" is added to this meeting");
        		else
        			showAlert(glPlayer,"Camera Removed","Camera "+ forPodId+" is removed from this meeting");
        	}
         }
        else if (intent.hasExtra(Consts.CONFERENCE_ENDED)) {
        	forConfId = intent.getStringExtra(Consts.CONFERENCE_ENDED);
        	Log.d(TAG,"handleBroadcastEvent: conference ended: forConfId="+forConfId);
        	// Clears the saved join info and marks the conference as off before terminating, so
        	// settings no longer record a running meeting.
        	if (forConfId.equals(confId)) {
        		PrivatePreferences settings = new PrivatePreferences(glPlayer.getApplicationContext());
                settings.saveIsConferenceOn(false);
                settings.clearJoinInfo();
        		glPlayer.terminate(isModerator);
        	}
        }
        else if (intent.hasExtra(Consts.START_STOP_APP)) {
        	 boolean startApp = intent.getExtras().getBoolean(Consts.START_STOP_APP);
        	 forConfId = intent.getStringExtra(Consts.CONFERENCE_ID_EXTRA);
        	 String forConfMgr = intent.getStringExtra(Consts.CONFERENCE_MGR_EXTRA);
        	 String forExternalConfMgr = intent.getStringExtra(Consts.EXTERNAL_CONFERENCE_MGR_EXTRA);
        	 Log.d(TAG,"handleBroadcastEvent: START_STOP_APP found: "+(startApp ? "start_app":"stop_app")+
        			 		"conf_id = "+forConfId+"conf_mgr = "+forConfMgr+"ext_conf_mgr = "+forExternalConfMgr); 

        	// A start request for the current meeting does nothing; only a stop request leaves it.
        	if (forConfId.equals(confId)) {
        		if (!startApp)
        			leaveConference(glPlayer);
        	}
    		else 
    			Log.d(TAG,"handleBroadcastEvent: ERROR!! we are getting the "+(startApp ? "start_app":"stop_app")
    					+" with conf_id "+forConfId+" that is not matching with our current Conf ID "+confId);	
       }
       else 
    	   Log.d(TAG,"handleBroadcastEvent: no ADD_REMOVE_POD or CONFERENCE_ENDED or START_STOP_APP extra");  
    }
       
     
    /**
     * Renames the first pod whose ID matches, both locally and on the server. The local alias
     * changes at once, whatever the server replies. An unknown ID changes nothing and sends
     * nothing.
     */
    public void setPodAlias(String podID, String alias) {
        synchronized (pods) {
	        for (Pod pod: pods ) {
	            if (pod.get_ID().equals(podID)) {
	                CloudClient cc = new CloudClient(null);
	                cc.setPodAlias(confMgr, podID, alias, new AsyncHttpResponseHandler() {
	                		@Override
	                	    public void onSuccess(String response) {
	                	        Log.d(TAG,"setPodAlias: set_pod_alias successful!");
	                	    }
	                	    @Override
	                	    public void onFailure(Throwable e, String responseString) {
	                	        Log.d(TAG,"setPodAlias: set_pod_alias failed! = "+responseString);
	                	    }
	                });
	                Log.d(TAG,"setPodAlias: setting podID = "+podID+" with alias = "+alias);
	                pod.set_alias(alias);
	                break;
	            }
	        }
        }
    }
     
    /**
     * Posts the title and message to a new Handler, which binds to the calling thread's Looper, so
     * the caller must run on a thread that has one. That is why getConferenceInfoHandler wraps its
     * call in runOnUiThread. showDialog runs when the message is handled.
     */
    private void showAlert (final GLPlayer glPlayer, String title, String msg) {
 	  	
 	  	Handler dialogHandler  = new Handler() { 
            public void handleMessage (Message msg) { 
                showDialog(glPlayer,msg); 
            } 
        };      	
 		String [] titlemsg = {title, msg};
 		Message m = dialogHandler.obtainMessage(SHOW_MSG,titlemsg);
 		dialogHandler.sendMessage(m);
 	}

	// Implementation for the Parcelable interface
     @Override
     public int describeContents() {
         // Nothing written holds file descriptors, so no content flags are reported.
         return 0;
     }

     /**
      * Writes the fields in a fixed order that readFromParcel must read back in exactly the same
      * order. The boolean goes out as a byte of 1 or 0 and pods as a list. A new field has to be
      * added at the same position in both methods.
      */
     @Override
     public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(joinUrl);
         dest.writeString(audioBridge);
         dest.writeString (audioBridgePin);
         dest.writeString (sessionId);
         dest.writeString (confId);
         dest.writeString (confMgr);
         dest.writeString (userId);
         dest.writeByte((byte)(isModerator ? 1 : 0));
         dest.writeList(pods);
         Log.d(TAG,"writeToParcel: joinUrl = "+joinUrl+" isModerator = "+isModerator);
     }
   
     private void readFromParcel(Parcel in) {
         joinUrl = in.readString();
         audioBridge = in.readString();
         audioBridgePin = in.readString();
         sessionId = in.readString();
         confId = in.readString();
         confMgr = in.readString();
         userId = in.readString();
         isModerator = in.readByte() == 1;
         in.readList(pods,null);
         Log.d(TAG,"readFromParcel : joinUrl = "+joinUrl+" isModerator = "+isModerator);
     }
      
     /**
      * Parcelable uses this to unparcel; it hands off to the Parcel constructor.
      */
     public static final Parcelable.Creator<GLListener> CREATOR = new Parcelable.Creator<GLListener>() {
         public GLListener createFromParcel(Parcel in) {
             return new GLListener(in);
         }

         public GLListener[] newArray(int size) {
             return new GLListener[size];
         }
     };
     
     
     /**
      * Changes the tutorial image and text on the UI thread, since it is called from the Timer
      * thread. The counter wraps after index 7, so both Consts arrays need at least eight entries;
      * the order shown is 0, 1, and so on up to 7, then 0 again.
      */
     public void setTutorialView(final GLPlayer glPlayer){

        glPlayer.runOnUiThread(new Runnable(){
            public void run(){
                 imgGesture.setImageResource(Consts.TUTORIAL_RESOURCES[tutResCounter]);
                 txtTutMessage.setText(Consts.TUTORIAL_MESSAGES[tutResCounter]);
                 if(tutResCounter == 7)
                     tutResCounter = 0;
                 else
                     tutResCounter++;
                }
            });     
    }
        
     /**
      * Run every 2000 ms by the Timer that handleSurfaceCreate starts. Once showTutorial is false,
      * the next tick cancels the task instead of updating the view.
      */
     public class ShowTutorialTask extends TimerTask{
         
         GLPlayer activity;
         
         public ShowTutorialTask(GLPlayer glPlayer){
             this.activity = glPlayer;
         }
         
         @Override
         public void run() {            
             if (showTutorial)
                 setTutorialView(activity);
             else
                 this.cancel();                
         }
     }
     
     
     // Helper methods
     private String joinUrl;
     /**
      * joinUrl, audioBridge and audioBridgePin come from the constructor or the parcel, and fill
      * the invite templates in showInviteDialog.
      */
     private String audioBridge;
     private String audioBridgePin;
  
     /**
      * Builds the response handler for ending or leaving. Either outcome dismisses the given
      * dialog if there is one, terminates the player and then calls exitIfLync. Success passes on
      * the caller's isModerator, while failure always terminates with false.
      */
     private AsyncHttpResponseHandler getClosingHandler(final AlertDialog ad, final GLPlayer glPlayer, final boolean isModerator) {
     	return new AsyncHttpResponseHandler() {
             @Override
             public void onSuccess(String content) {
                 Log.d(TAG,"getClosingHandler response: "+content);
                 if(ad!=null)
                 ad.dismiss();
                 glPlayer.terminate(isModerator);
                 exitIfLync(glPlayer);
             }

             @Override
             public void onFailure(Throwable error, String content) {
                 Log.d(TAG,"getClosingHandler failed: "+content);
                 if(ad!=null)
                 ad.dismiss();
                 glPlayer.terminate(false);
                 exitIfLync(glPlayer);
             }
         };
     }
     /**
      * Clears the recorded previous meeting only when the server call succeeds. On failure the
      * record stays, so the next handleSurfaceCreate tries again.
      */
     private AsyncHttpResponseHandler getClosingHandlerForPreviousConf(final boolean isModerator) {
       	return new AsyncHttpResponseHandler() {
             @Override
             public void onSuccess(String content) {
                 Log.d(TAG,"getClosingHandler response: "+content);
                settings.recordPreviousMeeting(null, null, null, false,null);
             }

             @Override
             public void onFailure(Throwable error, String content) {
                 Log.d(TAG,"getClosingHandler failed: "+content);
             }
         };
     }
     /**
      * Asks the moderator whether to end the meeting. Yes ends it on the server only when confMgr,
      * confId and userId are all known: it closes the player and clears the join info before
      * sending, and the closing handler terminates when the reply comes. If any of those IDs is
      * empty, Yes only dismisses the dialog. No leaves without ending the meeting.
      */
     public void showEndConfDialog(final GLPlayer glPlayer) {
         final AlertDialog ad = new AlertDialog.Builder(glPlayer). create();
         ad.setTitle("End Meeting");
         ad.setMessage("You are the owner of this PanaCast meeting. Would you like to end it?");
         ad.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                         public void onClick(DialogInterface dialog, int whichButton) {
                                 if (!confMgr.equals("") && !confId.equals("") && !userId.equals("")) {
                                     Log.d(TAG,"showEndConfDialog: ending the PanaCast meeting "+confId);
                                     Toast.makeText(glPlayer, "Ending Meeting", Toast.LENGTH_LONG).show();
                                     PrivatePreferences settings = new PrivatePreferences(glPlayer.getApplicationContext());
                                     
                                     glPlayer.closePlayer();
                                     settings.clearJoinInfo();
                                     
                                     CloudClient cc = new CloudClient(null);
								     cc.endConference(confMgr, confId, userId, getClosingHandler(ad,glPlayer,true));
                                     settings.saveIsConferenceOn(false);
                                 }
                                 // The dialog closes right away, so the closing handler's later
                                 // dismiss acts on a dialog that is already closed.
                                 ad.dismiss();                       
                         } 
         }); 
         ad.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                         public void onClick(DialogInterface dialog, int whichButton) {
                                 Log.d(TAG,"Not ending conference - just leaving it");
                                 leaveConference(glPlayer);                               
                                 settings.saveIsConferenceOn(false);
                                 ad.dismiss();                       
                         } 
         }); 
         ad.show();  
       }

     /**
      * Yes leaves the meeting and also unmutes the system microphone, which the mic button may
      * have muted through AudioManager when getIsLyncConf() is true.
      */
     public void showAttendeeLeaveConfDialog(final GLPlayer glPlayer) {
         final AlertDialog ad = new AlertDialog.Builder(glPlayer). create();
         ad.setTitle("Leave Conference");
         ad.setMessage("Do you want to leave this conference?");
         ad.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                         public void onClick(DialogInterface dialog, int whichButton) {
                             
                                 leaveConference(glPlayer);                                 
                                 AudioManager audioManager=(AudioManager)glPlayer.getSystemService(Context.AUDIO_SERVICE);
                                 audioManager.setMicrophoneMute(false);
                                 settings.saveIsConferenceOn(false);
                                 ad.dismiss();                       
                         } 
         }); 
         ad.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                         public void onClick(DialogInterface dialog, int whichButton) {
                                 Log.d(TAG,"Not ending conference - just leaving it");
                                 ad.dismiss();                       
                         } 
         }); 
         ad.show();  
       }
    
    /**
     * Closes the player, then tells the server only when confMgr, confId and sessionId are all
     * known; the closing handler terminates with false on either reply. Without those IDs it
     * terminates at once.
     */
    private void leaveConference(GLPlayer glPlayer) {
        glPlayer.closePlayer();
        if (!confMgr.equals("") && !confId.equals("") && !sessionId.equals("")) {
            CloudClient cc = new CloudClient(null);
            cc.leaveConference(confMgr, confId, sessionId,getClosingHandler(null,glPlayer,false));
            Log.d(TAG, "Leving Conference, Sending Server a notification");
         }
         else
         	glPlayer.terminate(false);
    }


    /**
     * Lists the pod aliases plus a last Turn Off Camera entry; with no pods nothing is shown. With
     * two pods, items 0 and 1 select a pod, and item 2 falls into the else branch, which stops the
     * video.
     */
    private void showSelectCameraDialog(final GLPlayer glPlayer) {
    	synchronized (pods) {
	        if (pods.size() >= 1) {
	            final ContextThemeWrapper ctw = new ContextThemeWrapper( glPlayer, R.style.CustomDialogTheme );
	            AlertDialog.Builder b = new AlertDialog.Builder( ctw );

	            b.setTitle("Select Camera");
	            final CharSequence[] c = new CharSequence[pods.size()+1];
	            int k;
	            for (k = 0; k < pods.size(); k++)
	                c[k] = pods.get(k).get_alias();
	            c[k] = "Turn Off Camera";
	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	synchronized (pods) {
		                    // The bounds are checked again under the lock at click time, because
		                    // pods can change while the dialog is open. An index no longer inside
		                    // the list is handled like the off entry.
		                    if (which >= 0 && which < pods.size()) {
		                        final String podId = pods.get(which).get_ID();
		                        final String podAlias = pods.get(which).get_alias();
		                        Log.d(TAG,"showSelectCamera: selected "+podId);
		                        AsyncHttpResponseHandler ra = new AsyncHttpResponseHandler() {
		                            @Override
		                            public void onSuccess(String content) {
		                                    // Video restarts and the label shows the pod's alias
		                                    // only after the server confirms the active pod.
		                                    Log.d(TAG,"SetActivePod "+ podId+"response: "+content);
		                                 glPlayer.startVideo();
		                                 btnVideo.setImageResource(R.drawable.ic_video2x);
		                                 txtUserName.setText(podAlias);
		                         }

		                        @Override
		                        public void onFailure(Throwable error, String content) {
		                                Log.d(TAG,"SetActivePod "+ podId +" failed: "+content);
		                        }
		                    };
		                    // Every current pod ID is sent along with the selected one.
		                    String [] allPodIDs = new String[pods.size()];
		                    for(int i = 0;i<pods.size();i++) {
		                    	try {
		                    		allPodIDs[i] = pods.get(i).get_ID();
		                    	}
		                    	catch (Exception e) {
		                    		Log.d(TAG,"showSelectCamera: exception setActivePod = "+e);
		                    		
		                    	}
		                   	
		                    }
		                    CloudClient cc = new CloudClient(null);
		                    cc.setActivePod(confMgr, confId, sessionId, pods.get(which).get_ID(), allPodIDs,ra);
		                    } else {
		                    		glPlayer.stopVideo();
		                    		btnVideo.setImageResource(R.drawable.ic_video_off2x);
		                    		Log.d(TAG,"showSelectCamera: invalid selection "+which);
		                    	}
		                    return;
	                	}
	                }
	            };
	           final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>( glPlayer,
	                    R.layout.select_camera_item_layout,c );

	            b.setAdapter( adapter, listener );
	            AlertDialog ad = b.create();
	            ad.show();
	            }
	        }
	    }

		
	/**
	 * Offers SMS, email, camera-add and cancel actions; each button closes the dialog after
	 * acting, including when no app can take the intent.
	 */
	public void showInviteDialog(final GLPlayer glPlayer) {
			
	    final Dialog inviteDialog = new Dialog(glPlayer);
	    inviteDialog.setContentView(R.layout.invite_dialog_layout);
	    inviteDialog.setTitle("Invite to PanaCast Meeting");
	    
	    Button btnSms = (Button) inviteDialog.findViewById(R.id.btnSms);
	    btnSms.setText("Copy Invite URL");
	    Button btnEmail = (Button) inviteDialog.findViewById(R.id.btnEmail);
	    Button btnCamera = (Button) inviteDialog.findViewById(R.id.btnInviteCamera);
	    Button btnCancel = (Button) inviteDialog.findViewById(R.id.btnCancel);
	    
	    btnSms.setOnClickListener(new View.OnClickListener() {       
	        public void onClick(View v) {
	        	Log.d(TAG,"onClick: sms");
        		// Placeholders are filled in order: join URL, audio bridge, pin.
        		String msg = String.format(INVITE_SMS_MESG, joinUrl, audioBridge, audioBridgePin);
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                // The older SMS MIME type plus the sms_body extra aim the intent at an SMS
                // composer; if no app can take it, ActivityNotFoundException turns into a toast.
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("sms_body",msg); 
                smsIntent.putExtra("compose_mode", true);
	            try {
	                glPlayer.startActivity(smsIntent);
	            } catch (ActivityNotFoundException ex) {
	                Toast.makeText(glPlayer, 
	                    "There are no SMS clients installed.", Toast.LENGTH_SHORT).show();
	            }
	            inviteDialog.dismiss();
	        }
	    });   	    
	 
	    btnEmail.setOnClickListener(new View.OnClickListener() {       
	        public void onClick(View v) {
	        	Log.d(TAG,"onClick: email");
	        	// A mailto URI with an empty recipient leaves the address for the user to fill in;
	        	// the email template also includes confId as the meeting ID.
	        	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));
        		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Instant PanaCast Meeting Invitation");
        		String msg = String.format(INVITE_EMAIL_MESG, joinUrl, confId, audioBridge, audioBridgePin);
        		emailIntent.putExtra(Intent.EXTRA_TEXT ,  Html.fromHtml(msg));
	            try {
	                glPlayer.startActivity(emailIntent);
	            } catch (ActivityNotFoundException ex) {
	                Toast.makeText(glPlayer, 
	                    "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	            }
	            inviteDialog.dismiss();
	        }
	    });   
	    
	    btnCamera.setOnClickListener(new View.OnClickListener() {       
	        public void onClick(View v) {
	        	// Guest users must log in before adding a camera, then go on to the scanner.
	        	if(settings.getRejoinUserID().toLowerCase().contains("invitee")) {
	        		// isNFC is cleared so that the login dialog continues to the QR scanner after
	        		// sign-in.
	        		isNFC = false;
	        		showLoginDialog(glPlayer,"");
	        	} else
                    showQRCodeActivity(glPlayer);
	            inviteDialog.dismiss();
	        }
	    });   
	    
	    btnCancel.setOnClickListener(new View.OnClickListener() {       
	        public void onClick(View v) {
	            inviteDialog.dismiss();
	        }
	    });
	    
	    inviteDialog.show();
	}
	
 
    // Add the new camera to the pod list and make it active
    public void handleNewCameraAdded(final String podID, final String podAlias) {
        
        // Runs after addPod succeeds. The add returns false when the pod is already listed, but
        // the activation request is sent in either case.
        addOrRemovePodToPodList(podID,podAlias,true);
        // Now set this unit as active
        AsyncHttpResponseHandler ra = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Log.d(TAG,"SetActivePod "+ podID+" response: "+content);
                txtUserName.setText(podAlias);
         }

        @Override
        public void onFailure(Throwable error, String content) {
                Log.d(TAG,"SetActivePod "+ podID +" failed: "+content);
        }
    };
    
    
    // All current pod IDs go along with the new active one, as in showSelectCameraDialog.
    String [] allPodIDs = new String[pods.size()];
    for(int i = 0;i<pods.size();i++) {
    	try {
    		allPodIDs[i] = pods.get(i).get_ID();
    	}
    	catch (Exception e) {
    		Log.d(TAG,"showSelectCamera: exception setActivePod = "+e);
    		
    	}
   	
    }
    CloudClient cc = new CloudClient(null);    
    cc.setActivePod(confMgr, confId, sessionId, podID, allPodIDs,ra);
}

/**
 * Success shows a toast and hands the pod to handleNewCameraAdded with podAlias, which both
 * callers set to the user's name; failure only shows a toast.
 */
private AsyncHttpResponseHandler getAddPodHandler(final String podID, final GLPlayer glPlayer, final String podAlias) {
        
        return new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(String content) {
                Log.d(TAG,"Add Pod response: "+content);
                 Toast.makeText(glPlayer, "Added Camera " + podID + ".", Toast.LENGTH_LONG).show();
                 handleNewCameraAdded(podID, podAlias);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d(TAG,"Add Pod failed: "+content);
                Toast.makeText(glPlayer, "Failed to add Camera "+podID+".", Toast.LENGTH_LONG).show();
            }
        };
    }
    
    /**
     * Second step of adding a camera: checks the pod's status on the conference manager that
     * serves it, then either adds it directly or sends the user through the button-press check.
     */
    private AsyncHttpResponseHandler getPodInfoHandler(final String podID, final GLPlayer glPlayer) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
            
                Reader reader = CloudClient.stringToReader(content);
                if (reader != null) {
                    PodMgrResponseDataSource rootPod = gson.fromJson(reader,PodMgrResponseDataSource.class);
                    if (rootPod != null) {
                        // Only the first pod_info entry is read, and the checks run in this order:
                        // disconnected, already in use, then test_button.
                        String connected = rootPod.response.pod_info[0].pod_status;
                        if (connected != null && connected.equalsIgnoreCase("disconnected")) {
                            glPlayer.showDialog("Camera Disconnected", "Camera is currently not connected to the cloud");
                        }
                        else {
                            String being_used = rootPod.response.pod_info[0].being_used;
                            if (being_used != null && being_used.equalsIgnoreCase("true"))
                                glPlayer.showDialog("Camera Being Used", "Camera is currently being used in another meeting");
                            else {
                        	    // test_button must parse as an integer. A value of 0 sets the
                        	    // pod's alias to the user's name and adds it at once. Any other
                        	    // value starts ButtonPress for a result, and handleActivityResult
                        	    // finishes the add when that returns RESULT_OK.
                        	    int isSecurityEnabled = Integer.parseInt(rootPod.response.pod_info[0].test_button);
                        	    if (isSecurityEnabled == 0) {
                        	        Toast.makeText(glPlayer, "Adding Camera " + podID + ".", Toast.LENGTH_LONG).show();
                                
	                        	    CloudClient cc = new CloudClient(null);
	                        	    final String userName = settings.getUserName();
	                        	    cc.setPodAlias(confMgr, podID,userName, new AsyncHttpResponseHandler() {
	                        	    		@Override
	                        	    		public void onSuccess(String content) {
	                        	                Log.d(TAG,"getPodInfoHandler: set_pod_alias successful!");
	                        	    		}
	                        	    		@Override
	                        	    		public void onFailure(Throwable error, String content) { 
	                        	                Log.d(TAG,"getPodInfoHandler: set_pod_alias failed! = "+content);
	                        	    		}
	                        	    	});
	                        	    
	                        	    cc.addPod(confMgr, confId, podID, getAddPodHandler(podID,glPlayer,userName));
                        	    } else {
                        	    		Toast.makeText(glPlayer, "Pod is security enabled", Toast.LENGTH_LONG).show();
                        	    		// The extras give ButtonPress the pod, conference, user
                        	    		// and manager it needs to confirm the camera's button
                        	    		// press.
                        	    		Intent bp = new Intent(glPlayer,ButtonPress.class);
                        	    		bp.putExtra(Consts.POD_ID_EXTRA, podID);
                	                    bp.putExtra(Consts.CONFERENCE_ID_EXTRA, confId);
                	                    bp.putExtra(Consts.USER_ID_EXTRA, settings.getRejoinUserID());
                	                    bp.putExtra(Consts.IS_MODERATOR_EXTRA, true);
                	                    bp.putExtra(Consts.CONFERENCE_MGR_EXTRA, confMgr);
                                    glPlayer.startActivityForResult(bp,BUTTON_PRESS_ACTIVITY);
                        	    }
                            }
                        }
                    }
                    else 
                        glPlayer.showDialog("Invalid response", "Got an invalid response from the Cloud");
                }
                else {
                    Log.d(TAG,"Could not find conference manager");
                    glPlayer.showDialog("Internet Connection", "Cannot connect to PanaCast. Please check your Internet connection");
                }
            }  

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d(TAG,"Get Pod Info failed: "+content);
                // The error body is split on <p>. For content "a<p>400 Bad Request" the second
                // piece contains 400, so the invalid-ID message appears. Null content, or a body
                // without <p>, gets the connection message.
                String errorcode[] = content != null ? content.split("<p>") : new String[0];
                if (errorcode.length > 1 && errorcode[1].contains("400"))
                    glPlayer.showDialog("Invalid Camera Id","Cannot connect to PanaCast camera. Camera Id entered is invalid.");
                else
                    glPlayer.showDialog("Internet Connection", "Cannot connect to PanaCast. Please check your Internet connection");
                
            }
        };
    }
    
    /**
     * First step of adding a camera: finds which conference manager serves the pod, then queries
     * that host with getPodInfo. The Runnable is passed to the handler as its timeout action and
     * shows a Timed Out dialog.
     */
    private CloudClient.TimeoutAsyncHttpResponseHandler getConfMgrForPodHandler(final String podID, final GLPlayer glPlayer) {
    	Runnable timeoutHandler = new Runnable() {

			@Override
			public void run() {
				Log.d(TAG,"getConfMgrForPodHandler: timedout");
				glPlayer.showDialog("Timed Out", "Timed out waiting for response from the cloud");
			}
    		
    	};
        return new CloudClient.TimeoutAsyncHttpResponseHandler(timeoutHandler) {
            @Override
            public void onSuccess(String content) {
                Log.d(TAG,"Get Conf MGR response: "+content);
                Reader reader = CloudClient.stringToReader(content);
                // A null reader is reported as the camera being disconnected.
                if (reader != null) {
                    ConfMgrResponseDataSource confMgr = gson.fromJson(reader,ConfMgrResponseDataSource.class);
                    String confMgrHost = confMgr.response.conference_manager;
                    Log.d(TAG,"Conf Mgr For Pod : "+podID+" is "+confMgrHost);
                    CloudClient cc = new CloudClient(null);
                    cc.getPodInfo(confMgrHost, podID, getPodInfoHandler(podID, glPlayer));
                }
                else {
                    Log.d(TAG,"Could not find conference manager");
                   glPlayer.showDialog("Camera Disconnected", "Camera is currently not connected to the cloud");
                }

            }  

            @Override
            public void onFailure(Throwable error, String content) {
            
                Log.d(TAG,"Get Conf Mgr For Pod failed: "+content);
                glPlayer.showDialog("Internet Connection", "Cannot connect to PanaCast. Please check your Internet connection");
                
            }
        };
    }

	/**
	 * Manual entry, used when the QR scan is cancelled. Empty input falls back to the hint value.
	 * The text is uppercased, must be six characters long and must pass isValidPodID before the
	 * lookup starts. Example: "ab12cd" becomes "AB12CD" and, if valid, is looked up as typed,
	 * without the Q prefix that the scan and NFC paths add.
	 */
	public void showAddPodDialog(final GLPlayer glPlayer) {
		final EditText input = new EditText(glPlayer);
        input.setHint("QA523Z");
    	
        final AlertDialog ad = new AlertDialog.Builder(glPlayer). create();
        ad.setTitle("Camera ID");
        ad.setMessage("Please enter a Camera ID");
        ad.setView(input);

        ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String podID = input.getText().toString();
                if (podID.isEmpty()) podID = "QA523Z";
                podID = podID.toUpperCase();
                if (podID.length() != 6) {
                    Toast.makeText(glPlayer, "Camera ID format is incorrect. Camera was not added.", Toast.LENGTH_LONG).show();
                } else
                if (!PanacastActivity.isValidPodID(podID)) {
                	Log.d(TAG,"showAddPodDialog: not a valid podID "+podID);
                	Toast.makeText(glPlayer, "Please enter a valid Camera ID (example QA523Z)", Toast.LENGTH_LONG).show();
                }
                else {
                	Log.d(TAG, "Add Camera");
                	CloudClient cc = new CloudClient(null);
                	cc.getConfMgrForPod(podID, getConfMgrForPodHandler(podID, glPlayer));
                }
                    
                ad.dismiss();
            }
        });

        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                            Log.d(TAG,"Add Camera Cancelled");
                    ad.dismiss();
            }

        });
        ad.show();

    }


    // Callback
	@Override
    public void handleDecodeStart() {
        // Ask the cloud to push an intra frame for the first pod
        CloudClient cc = new CloudClient(null);
        // Call back for handling the response
        AsyncHttpResponseHandler ra = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Log.d(TAG,"requestIFrame response: "+content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d(TAG,"requestIFrame failed: "+content);
            }
        };
        // Needs at least one pod: the request always targets pods.get(0), which throws on an empty
        // list.
        synchronized (pods) {
        
	        String podId = pods.get(0).get_ID();
	        Log.d(TAG,"requesting I frame from confMgr "+confMgr+" podId "+podId);
	        cc.requestIFrame(confMgr, podId, ra);
        }
    }

    /**
     * Restores UI and audio state when the surface appears. When getIsLyncConf() is true it hides
     * invite and leave. It then labels the first pod, starts or hides the tutorial and reapplies
     * the mic and output states. Last, it ends any previous meeting still recorded in settings.
     */
    @Override
    public void handleSurfaceCreate(GLPlayer glPlayer) {
        if(settings == null)
            settings = new PrivatePreferences(glPlayer.getApplicationContext());
        if(settings.getIsLyncConf()){
            btnMute.setImageResource(R.drawable.lync_icon);
            btnInvite.setVisibility(View.GONE);
         btnInvite.setEnabled(false);
            btnLeave.setVisibility(View.GONE);
        btnLeave.setEnabled(false);
        }
        synchronized (pods) {
        
	        if (pods.size() >= 1 ) {
	            // The first pod's alias becomes the initial username label; an empty list clears
	            // the label.
	            txtUserName.setText(pods.get(0).get_alias());
	        }
	        else txtUserName.setText("");
        }

        //Tutorial
        showTutorial = settings.getTutorialState();
        if (showTutorial){
            tutResCounter = 0;
            // A fixed-rate Timer with no initial delay and a 2000 ms period; the task stops itself
            // once showTutorial is false.
            ShowTutorialTask objShowTutTask = new ShowTutorialTask(glPlayer);            
            (new Timer()).scheduleAtFixedRate(objShowTutTask, 0, 2000);
        }
        else{
            layoutTutorial.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        }
            
        //Audio settings 
        audioIn = settings.getMic();
        // When getIsLyncConf() is true, the player's input is left alone, because the mic is
        // handled through AudioManager in that mode.
        if(!settings.getIsLyncConf()){
            if (!audioIn){
                glPlayer.stopAudioInput();
                btnMic.setImageResource(R.drawable.btn_mute_mic);  
            }
            else{
                glPlayer.startAudioInput();
                btnMic.setImageResource(R.drawable.btn_unmute_mic);
            }
        }        
        // audioOut is not read from settings here, so it keeps whatever value it has in memory.
        if(!audioOut){
            glPlayer.stopAudioPlayback();
        }
        else{
            glPlayer.startAudioPlayback();
        }
	    // A non-null previous conference ID triggers endPrevConference, whose success handler
	    // clears the record.
	    if (settings.getPrevConfID() != null){
            Log.d(TAG,"Inside the check");
            endPrevConference(settings.getPrevConfMgr(), settings.getPrevConfID(), settings.getPrevUserID(), settings.getPrevIsModerator(), settings.getPrevSession());
        }
    }

    @Override
    public void handleScreenTouch(boolean show) {
        if (show)
            layoutMenu.setVisibility(View.VISIBLE);
        else
            layoutMenu.setVisibility(View.GONE);
    }
    
    //QR Code
    public void showQRCodeActivity(GLPlayer glPlayer) {
        // Call for the ZXing code scanning
        Intent intent = new Intent(glPlayer, CaptureActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("podID", "" );
        // Request code 2 is what handleActivityResult matches for the scanner's result;
        // QR_CODE_MODE limits scanning to QR codes.
        glPlayer.startActivityForResult(intent, 2);
    }

    /**
     * Handles two request codes: 2 for the QR scanner and BUTTON_PRESS_ACTIVITY for the camera
     * security check. In both cases a result with null data is ignored.
     */
    @Override
    public void handleActivityResult(GLPlayer glPlayer, int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            if (data != null) {
                        
                if (resultCode == Activity.RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                    Log.d(TAG,"contents = "+contents);
                    Log.d(TAG,"format = "+format);
                    String podID = contents;
                    String host = "";
                    // For a URL payload, the host is kept and the path after its leading slash
                    // becomes the ID. A malformed URL leaves the raw text as the ID and the host
                    // empty.
                    if(contents.startsWith("http") || contents.startsWith("https")) {
                        
                        try {
                            URL u = new URL (contents);
                            host = u.getHost();
                            podID = u.getFile().substring(1).trim();
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                    // Replace zeros with the letter Z
                    podID = podID.replace('0', 'Z').toUpperCase();
                    // Example: the scan text "ab0c1d" becomes "ABZC1D" after the zero replacement
                    // and uppercasing, and passes the six-character check.
                    if (podID.length() != 6) {
                        Toast.makeText(glPlayer, "Camera ID format is incorrect. Camera was not added.", Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(TAG, "Add Camera");
                        // Duplicates are judged on everything after the first character, so an ID
                        // that differs from a listed pod only in its first letter counts as
                        // already present.
                        if (!checkForExistingPod(podID)){
	                        CloudClient cc = new CloudClient(null);
	                        // Accepted only when the URL host contains the expected domain or the
	                        // scan was plain text. The first character is then replaced with Q, so
	                        // "ABZC1D" is looked up as "QBZC1D".
	                        if (!podID.trim().equals("") && (host.toLowerCase().contains("panacast.net") || host.equals(""))) {
	                            String qdPodID = "Q"+ podID.substring(1);
	                            cc.getConfMgrForPod(qdPodID, getConfMgrForPodHandler(qdPodID,glPlayer));
	                        }
	                        else
	                            showAlert(glPlayer,"Invalid QR Code","QR Code you scanned is not valid.");
                    	} else {
                    		// The in-use alert is skipped when a guarded dialog is already open.
                    		if (!isDialogShown)
                    			showAlert(glPlayer,"Camera Being Used","Camera is being used in this meeting");
                    	}
                    }
                
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(TAG,"Result canceled");
                    // Without a scan, the camera ID can be typed in
                    showAddPodDialog(glPlayer);
                }
            }
        } else if (requestCode == BUTTON_PRESS_ACTIVITY) {
    		if (data != null) {
            // RESULT_OK from ButtonPress finishes the add begun in getPodInfoHandler: it sets the
            // alias to the user's name, then calls addPod.
            if (resultCode == Activity.RESULT_OK) {
                final String podID = data.getStringExtra(Consts.POD_ID_EXTRA);
                Toast.makeText(glPlayer, "Adding Camera " + podID + ".", Toast.LENGTH_LONG).show();
                
    	        CloudClient cc = new CloudClient(null);
    	        final String userName = settings.getUserName();
    	        
    	        cc.setPodAlias(confMgr, podID,userName, new AsyncHttpResponseHandler() {
    	        		@Override
    	        		public void onSuccess(String content) {
    	                    Log.d(TAG,"getPodInfoHandler: set_pod_alias successful!");
    	        		}
    	        		@Override
    	        		public void onFailure(Throwable error, String content) { 
    	                    Log.d(TAG,"getPodInfoHandler: set_pod_alias failed! = "+content);
    	        		}
    	        	});
    	        
    	        cc.addPod(confMgr, confId, podID, getAddPodHandler(podID,glPlayer,userName));
            }
    		else if (data.hasExtra("errorCode")) {
    			// Only errorCode -1 shows the security alert; any other code produces nothing.
    			if (data.getIntExtra("errorCode", -1) == -1)
    				showAlert(glPlayer,"Security Check","Camera security check FAILED. Camera button not pressed in time. Please try starting conference again.");
    		}
    		else
    			Toast.makeText(glPlayer, "Cancelled", Toast.LENGTH_LONG).show();
    		}
         }
    }
    
    
    
    //NFC
    /**
     * @param activity The activity requesting the foreground dispatch.
     * @param adapter The {@link NfcAdapter} used for the foreground dispatch.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Does nothing without an adapter. The PendingIntent reopens this same activity class with
        // FLAG_ACTIVITY_SINGLE_TOP, so a tag read while the activity is on top is delivered as a
        // new intent instead of starting another instance.
        if (adapter != null) {

            Log.d(TAG,"setupForegroundDispatch: adapter = "+adapter+" activity = "+activity);
            final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

            IntentFilter[] filters = new IntentFilter[1];
            // Each inner array names one technology, and Android accepts a tag that matches any
            // inner array, so a tag supporting any listed technology qualifies.
            String [][] techList = new String[][]{              
                    new String[]{ Ndef.class.getName() },
                    new String[]{ IsoDep.class.getName() },
                    new String[]{ NfcA.class.getName() },
                    new String[]{ NfcB.class.getName() },
                    new String[]{ NfcF.class.getName() },
                    new String[]{ NfcV.class.getName() },
                    new String[]{ NdefFormatable.class.getName() },
                    new String[]{ MifareClassic.class.getName() },
                    new String[]{ MifareUltralight.class.getName() }
            };

            // NDEF messages match only for http URIs whose authority is the fixed host, on any
            // port.
            filters[0] = new IntentFilter();
            filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            filters[0].addCategory(Intent.CATEGORY_DEFAULT);
            filters[0].addDataScheme("http");
            filters[0].addDataAuthority("PanaCast.net", null);

            adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
        }
    }

    /**
     * @param activity The activity requesting to stop the foreground dispatch.
     * @param adapter The {@link NfcAdapter} used for the foreground dispatch.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // There is no null check here; handleOnPause calls it only with a non-null adapter.
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Acts only on NDEF_DISCOVERED intents. The URI's last path segment, uppercased, is the camera
     * ID; a path ending in /ab12cd gives AB12CD. Guest users sign in first, with isNFC set so
     * sign-in goes on to the add-camera choice. Other users go straight there, unless the pod is
     * already listed.
     */
    private void handleIntent(Intent intent, final GLPlayer glPlayer) {       
        String action = intent.getAction();
        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){
            Uri data = intent.getData();
            String [] arr = data.toString().split("/");
            String cameraID = arr[arr.length -1];
            cameraID = cameraID.toUpperCase();
            if(settings.getRejoinUserID().toLowerCase().contains("invitee")){
                isNFC=true;
            showLoginDialog(glPlayer,cameraID);
        	}
            else{
                if (!checkForExistingPod(cameraID))
            		showAddCameraChoiceDialog(glPlayer,cameraID);
            	else
            		showAlert(glPlayer,"Camera Being Used","Camera is being used in this meeting");
            }
        }
    }

    // Callback
    @Override
    public void handlePlaybackTick(int currentPosition, GLPlayer glPlayer) {
        
    }

    /**
     * Reapplies the getIsLyncConf() flag and icons, and turns on NFC foreground dispatch, which
     * Android allows only while the activity is resumed. After a pause it refetches the conference
     * to pick up camera changes, and it stops the ServiceFloating that the speaker button may have
     * started.
     */
    @Override
    public void handleOnResume(GLPlayer glPlayer) {
        Log.d(TAG,"handleOnResume: glPlayer = "+glPlayer);
        if(settings == null)
            settings = new PrivatePreferences(glPlayer);
        
        glPlayer.setLync(settings.getIsLyncConf());
        changeIcons();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(glPlayer);
        // Check for available NFC Adapter
        if (nfcAdapter == null) {
            Log.d(TAG,"handleOnResume: no NFC on device");
        } else {
            Log.d(TAG,"handleOnResume: NFC on device = "+nfcAdapter);
            setupForegroundDispatch(glPlayer, nfcAdapter);
        }
        
        if(isPaused){
        	// An AsyncTask can execute only once, so each resume creates a new one.
        	FetchConferenceTask fetchConference = new FetchConferenceTask(glPlayer);
       	 	fetchConference.execute();
       	 	isPaused = false;
       	 }
        Intent i = new Intent(glPlayer,ServiceFloating.class);
        glPlayer.stopService(i);
    }

    /**
     * Foreground dispatch has to be turned off before the activity leaves the foreground, so it is
     * undone here. isPaused makes the next resume refetch the conference.
     */
    @Override
    public void handleOnPause(GLPlayer glPlayer) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(glPlayer);
        // Check for available NFC Adapter
        if (nfcAdapter == null) {
            Log.d(TAG,"handleOnPause: no NFC on device");
        } else {
            stopForegroundDispatch(glPlayer, nfcAdapter);
        }        
         isPaused = true;
    }

    @Override
    public void handleOnNewIntent(GLPlayer glPlayer, Intent intent) {
        handleIntent(intent, glPlayer);
    }

    /**
     * Confirms adding a camera read from NFC. OK replaces the first character with Q and starts
     * the conference-manager lookup. Both buttons clear isDialogShown, and the dialog is not shown
     * at all while another guarded dialog is open.
     */
    private void showAddCameraChoiceDialog(final GLPlayer glPlayer, final String podID) {
        
        final AlertDialog ad = new AlertDialog.Builder(glPlayer). create();
        ad.setTitle("Add Camera");
        ad.setMessage("Do you want to Add "+podID);
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {       
                    Log.d(TAG,"Add Camera");
                    String qdPodID = "Q"+ podID.substring(1);
                    CloudClient cc = new CloudClient(null);
                    cc.getConfMgrForPod(qdPodID, getConfMgrForPodHandler(qdPodID,glPlayer));
                isDialogShown = false;
                    ad.dismiss();                      
            } 
        });
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                    Log.d(TAG,"Add Camera Cancelled");
                isDialogShown = false;
                    ad.dismiss();                      
            } 
        });
        if (!isDialogShown){
        	isDialogShown = true;
        	ad.show();  
        }
        
    }

    /**
     * Shows the video status indicator, colored by lostFraction: 13 or less is green, above 127 is
     * red, and anything in between is yellow; for example, 50 gives yellow. The change is posted
     * to the UI thread because views may only be changed there.
     */
    @Override
    public void handlePacketStatusUpdate(final GLPlayer glPlayer, final int lostFraction) {
        try {
            glPlayer.runOnUiThread(new Runnable() {
                    public void run() {
                        // Update UI on the UI thread
                        btnVideoStatus.setVisibility(View.VISIBLE);
                        if(lostFraction <= 13)
                        { 
                            btnVideoStatus.setBackgroundColor(glPlayer.getResources().getColor(R.color.Green));
                        }
                        else if(lostFraction > 127){ 
                            btnVideoStatus.setBackgroundColor(glPlayer.getResources().getColor(R.color.Red));
                        }
                        else{   
                            btnVideoStatus.setBackgroundColor(glPlayer.getResources().getColor(R.color.Yellow));
                        }  
                    }
                });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Both output choices set audioOut and restart playback. Mute stops playback, stores the
     * player's current source in audioSource and clears audioOut, so handleAudioSourceChange
     * leaves the icon alone until output is chosen again.
     */
    public void showAudioDialog(final GLPlayer glPlayer) {        
        final Dialog audioDialog = new Dialog(glPlayer);
        audioDialog.setContentView(R.layout.audio_dialog_layout);
        audioDialog.setTitle("Select Audio Output");
        
        Button btnSpeaker = (Button) audioDialog.findViewById(R.id.btnSpeaker);
        Button btnMute = (Button) audioDialog.findViewById(R.id.btnMute);
        Button btnHeadset = (Button) audioDialog.findViewById(R.id.btnHeadset);
        Button btnCancel = (Button) audioDialog.findViewById(R.id.btnCancel);
        
        btnSpeaker.setOnClickListener(new View.OnClickListener() {       
            public void onClick(View v) {
                glPlayer.setAudioSource(Constants.AUDIO_SOURCE_HEADSET);
                glPlayer.startAudioPlayback();
                audioOut = true;
                // GLListener.this is needed because the local btnMute in this method hides the
                // field of the same name.
                GLListener.this.btnMute.setImageResource(R.drawable.btn_unmute_spkr);
                audioDialog.dismiss();
            }            
        });   
        
        btnHeadset.setOnClickListener(new View.OnClickListener() {       
            public void onClick(View v) {
                audioOut = true;
                glPlayer.setAudioSource(Constants.AUDIO_SOURCE_SPEAKER);
                glPlayer.startAudioPlayback();
                audioDialog.dismiss();
            }            
        });   
        
        
        btnMute.setOnClickListener(new View.OnClickListener() {     
            public void onClick(View v) {
                glPlayer.stopAudioPlayback();
                audioSource = glPlayer.getAudioSource();
                GLListener.this.btnMute.setImageResource(R.drawable.btn_mute_spkr);
                audioOut = false;
                audioDialog.dismiss();
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {     
            public void onClick(View v) {
                audioDialog.dismiss();
            }
        });
        
        audioDialog.show();
    }

    
    /**
     * Copies route changes into audioSource and the speaker icon, but only when getIsLyncConf() is
     * false and output is on. Any source other than bluetooth, headset or handset counts as the
     * speaker.
     */
    @Override
    public void handleAudioSourceChange(String source) {
        if(!settings.getIsLyncConf()){
            if(audioOut){
                if(source.equals(Constants.AUDIO_SOURCE_BLUETOOTH)){                   
                    audioSource = Constants.AUDIO_SOURCE_BLUETOOTH;
                    btnMute.setImageResource(R.drawable.ic_bluetooth);                    
                }
                else if(source.equals(Constants.AUDIO_SOURCE_HEADSET)){
                    audioSource = Constants.AUDIO_SOURCE_HEADSET;
                    btnMute.setImageResource(R.drawable.ic_headset);
                }
                else if(source.equals(Constants.AUDIO_SOURCE_HANDSET)){
                    audioSource = Constants.AUDIO_SOURCE_HANDSET;
                    btnMute.setImageResource(R.drawable.ic_audio_handset);
                }
                else{
                    audioSource = Constants.AUDIO_SOURCE_SPEAKER;
                    btnMute.setImageResource(R.drawable.btn_unmute_spkr);
                }
            }
        }
    }
    
    
    /**
     * Asks a guest user for a name and email before a camera can be added. Checks run in order and
     * stop at the first failure: all three empty, either name empty, email empty, email format,
     * then name format.
     */
    public void showLoginDialog( final GLPlayer glPlayer, final String cameraID){
        final Dialog loginDialog = new Dialog(glPlayer);
        
        loginDialog.setContentView(R.layout.login_popup_layout);
        loginDialog.setCancelable(false);
        loginDialog.setTitle("Please Login");
        
        TextView txtMessage =(TextView) loginDialog.findViewById(R.id.txtMessage);
        final EditText txtFName = (EditText) loginDialog.findViewById(R.id.txtFirstName);
        final EditText txtLName = (EditText) loginDialog.findViewById(R.id.txtLastName);
        final EditText txtEmail = (EditText) loginDialog.findViewById(R.id.txtEmail);
        
        Button btnSignIn = (Button) loginDialog.findViewById(R.id.btnSignin);
        Button btnCancel = (Button) loginDialog.findViewById(R.id.btnCancel);
        
        txtMessage.setText("You are using PanaCast with guest login, Please sign in with your own ID to add camera to this PanaCast conference.");
        
        btnSignIn.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	String firstName = txtFName.getText().toString();
                String lastName = txtLName.getText().toString();
                String email = txtEmail.getText().toString();
                
                if (firstName.equals("") && lastName.equals("") && email.equals(""))
                {
                	Toast.makeText(glPlayer, "Please provide a First Name, Last Name\nand valid Email address to continue.", Toast.LENGTH_LONG).show();
                }
                
                else if ( firstName.equals("") || lastName.equals("") ) {
                	Toast.makeText(glPlayer, "Please enter Complete Name.", Toast.LENGTH_LONG).show();
                }
                else if (email.equals(""))
                {
                	Toast.makeText(glPlayer, "Please enter email.", Toast.LENGTH_LONG).show();
                }
                
                else if (!LoginActivity.isEmailValid(email))
                {
                	Toast.makeText(glPlayer, "Please enter correct email.", Toast.LENGTH_LONG).show();
                }
                
                else if(!LoginActivity.isNameValid(firstName) || !LoginActivity.isNameValid(lastName))
                {
                	Toast.makeText(glPlayer, "Please enter correct name (no spaces or special characters).", Toast.LENGTH_LONG).show();
                }
                
                else
                {
                	settings.saveUserInformation(firstName, lastName, email);
                // Cleared before moving on, because showAddCameraChoiceDialog appears only when
                // isDialogShown is false, and this dialog is still open at this point.
                isDialogShown = false;
                    if(isNFC)
                        showAddCameraChoiceDialog(glPlayer, cameraID);
                    else
                        showQRCodeActivity(glPlayer);
                    Toast.makeText(glPlayer,"You are logged in as "+firstName+" "+lastName,Toast.LENGTH_LONG).show();
                    loginDialog.dismiss();
                }
            }
        });        
        
        btnCancel.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
                isDialogShown = false;
            }
        });
        
        // Shown only when no guarded dialog is open. The flag is set after show, and Cancel or a
        // successful sign-in clears it.
        if (!isDialogShown){
        	loginDialog.show();
        	isDialogShown = true;
        }        
    }
    
    /**
     * Compares IDs without their first character, so "QBZC1D" matches a listed "XBZC1D". Both IDs
     * need at least one character for substring(1).
     */
    private boolean checkForExistingPod(String podID)
    {
    	synchronized (pods) {
	    	for(int podCount = 0; podCount < pods.size(); podCount++)
	    	{
	    		String currentIdTail = podID.substring(1);
	    		String existingIdTail = pods.get(podCount).get_ID();
	    		existingIdTail = existingIdTail.substring(1);
	    		if (currentIdTail.equals(existingIdTail))
	    		{
	    			return true;
	    		}
	    	}
    	}
    	return false;
    }

    /**
     * Marks the conference as no longer running in settings when the player is destroyed.
     */
    @Override
    public void handleOnDestroy(GLPlayer player) {
        settings.saveIsConferenceOn(false);        
    }
    
    /**
     * A moderator ends the old meeting with its user ID, while anyone else leaves it with the
     * session ID. In both cases the result handler clears the record only on success.
     */
    public void endPrevConference(String prevConfMgr, String prevConfId, String prevUserId,boolean isModerator, String prevSessionId){
        CloudClient cc = new CloudClient(null);     
    if (isModerator) {       
        cc.endConference(prevConfMgr, prevConfId, prevUserId,getClosingHandlerForPreviousConf(isModerator));        
     }
     else               
        cc.leaveConference(prevConfMgr, prevConfId, prevSessionId,getClosingHandlerForPreviousConf(isModerator));
       
    }
    /**
     * Used only when getIsLyncConf() is true, after the player terminates; it calls launchLyncApp
     * once more.
     */
    public void exitIfLync(GLPlayer glPlayer){
        if(settings.getIsLyncConf()){
        TaskUsageManager tum = new TaskUsageManager(glPlayer.getApplicationContext());
        tum.launchLyncApp(glPlayer);
	    
        }
    }
    
    /**
     * When getIsLyncConf() is true, forces that mode's speaker icon, and the muted mic icon if
     * audioIn is false; otherwise the icons are left as they are.
     */
    public void changeIcons(){
        if(settings.getIsLyncConf()){
            btnMute.setImageResource(R.drawable.lync_icon);
            if(!audioIn)
            btnMic.setImageResource(R.drawable.btn_mute_mic);
        }
    }

    /**
     * Singleton handle, refreshed from getInstance in the constructor and in
     * addOrRemovePodToPodList.
     */
    CurrentConferenceInfo currentConfInfo;

    /**
     * Brings pods back in line with the server after a resume. The same body is parsed twice, once
     * for each response type, with a new Reader each time because the first parse consumes its
     * reader.
     */
    private AsyncHttpResponseHandler getConferenceInfoHandler(final String conferenceID, final GLPlayer glPlayer) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
            
                Reader reader = CloudClient.stringToReader(content);
                if (reader != null) {
                    ConfDataSource confData = gson.fromJson(reader, ConfDataSource.class);
                    if (confData != null) {
                    
                        String [] podIds = confData.response.conference_info.pod_id;
                        int totalNumPods = podIds.length;
                        String [] podAlias = new String[totalNumPods];
                    
                        boolean podAliasLoaded = false;
                    
                        Reader reader1 = CloudClient.stringToReader(content);
                        if (reader1 != null) {
                            PodMgrResponseDataSource rootPod = gson.fromJson(reader1,PodMgrResponseDataSource.class);
                            if( rootPod != null) {
                                // Aliases are used only when both lists have the same length,
                                // because they are matched by index; otherwise each alias falls
                                // back to its pod ID.
                                if (totalNumPods == rootPod.response.pod_info.length) {
                                    // if the lengths are equal then saving in the array
                               	 for (int i = 0; i< totalNumPods; i++) {
                                     podAlias[i] = rootPod.response.pod_info[i].pod_alias;
                                 }
                                 podAliasLoaded = true;
                                }
                                else {
                               	 	Log.d(TAG,"Async getConferenceInfoHandler: "
                               	 			+ "**CLOUD_ERROR** - we have different number of pod IDs in confData than in PodData: confData pods = "
                               	 			+totalNumPods+"; PodData pods = "+rootPod.response.pod_info.length);
                                }
                            }
                            else {
                                Log.d(TAG,"AsyncTask getConferenceInfoHandler: **CLOUD_ERROR**: rootPod is NULL!!");
                            }
                        }
                        else {
                            Log.d(TAG,"AsyncTask getConferenceInfoHandler: ERROR reader1 for PodMgrResponseDataSource is null!!");
                        }
                    
                        if (!podAliasLoaded) {
                            // we don't have the real pod alias from PodMgr - use the podID
                            Log.d(TAG,"AsyncTask getConferenceInfoHandler: ERROR podAlias has not been loaded! Using podID as Alias");
                            for (int i = 0; i< totalNumPods; i++) {
                                podAlias[i] = podIds[i];
                            }      
                        }
                    
                    
                    // Set when a pod has been added to or removed from the existing pod list
                    boolean podListChanged = false;

                    // Loop thru the list of pod IDs
                    for (int i=0; i<podIds.length; i++) {
                       // addOrRemovePodToPodList is evaluated before the flag is checked, so every
                       // received ID is still added after the flag is already true.
                       if (addOrRemovePodToPodList(podIds[i],podAlias[i],true) || podListChanged == true) {
                           podListChanged = true;                    
                           
                        }
                    }
                   		
                    
                        // Pods are removed only when the server reports fewer than are held. IDs
                        // are compared on their last five characters, so "QAB12C" matches
                        // "XAB12C"; IDs of five characters or fewer are compared whole.
                        synchronized (pods) {
    		                // Create new array list to hold the pods to remove
    		                ArrayList<Pod> podsToRemove = new ArrayList<Pod>();
                        
    		                // if the pods list size is greater than the received pod ids list size,
    		                // remove every pod whose id (last 5 characters) is not in the received list
    		                if (totalNumPods < pods.size()) {
    		                   // Pods to drop are collected in podsToRemove first, because
    		                   // removing from pods inside the for-each loop would throw
    		                   // ConcurrentModificationException.
    		                   for (Pod pod: pods ) {
    		                       String pid = pod.get_ID();
    		                       if (pid.length() > 5)
    		                           pid = pid.substring(pid.length()-5); 
    		                   
    		                       boolean found = false;
    		                       for(int i = 0;i < podIds.length; i++) {
    		                           String podID = podIds[i];
    		                           if (podID.length() > 5)
    		                               podID = podID.substring(podID.length()-5);
    		                       
    		                           if (podID.equals(pid)) {
    		                           // mark pod_id as found
    		                               found = true;
    		                           
    		                               break;
    		                           }
    		                       }
    		
    		                       if (!found) {
    		                           podsToRemove.add(pod);
    		                       }
    		                   }
    		
    		                // now remove those pods
    		                   for (Pod p : podsToRemove) {
    		                       // Remove it from the existing pod list
    		                       pods.remove(p);
    		                       podListChanged = true;
    		                   }
    		                }
                        }
                        
                        if(podListChanged) {
                            try {
                                // showAlert creates its Handler on the calling thread, so the call
                                // is moved onto the UI thread, which has a Looper.
                                glPlayer.runOnUiThread( new Runnable()
                                {
                                    public void run()
                                    {
                                        String title = "Camera Added/Removed";
                                        showAlert(glPlayer, title, "Camera(s) has added/removed, Please check the camera list by clicking on the camera Icon");
                                    
                                    }
                                });
                            }    
                            catch(Exception e) {
                            	e.printStackTrace();
                            }    
                        }
                    }
                    else {
                        Log.d(TAG,"AsyncTask getConferenceInfoHandler: ERROR: confData is null!!");
                    }
                }
                else {
                    Log.d(TAG,"AsyncTask getConferenceInfoHandler: ERROR: reader for ConfDataSource is null!!");
                }
            
            }  

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d(TAG,"Async getConferenceInfoHandler: failed = "+content);
            }
        };
    }
}
