package com.seltedor.panacast;

/**
 * This class manages constants for PanaCast client.
 */
public class Consts {

    /**
     * Denotes display type of an ICS device
     */
    public static final String DEFAULT_DISPLAY = "com.seltedor.panacast.DEFAULT_DISPLAY";
    /**
     * Denotes display type of a GB device
     */
    public static final String MED_DISPLAY = "com.seltedor.panacast.MED_DISPLAY";
    /**
     * Denotes display type of a JB device
     */
    public static final String BIG_DISPLAY = "com.seltedor.panacast.BIG_DISPLAY";
    /**
     * Type of intent response between MDC and Android app. This response is sent in
     * response to request sent to MDC to create or join a conference.
     */
    public static final String EXTERNAL_CONFERENCE_MGR_EXTRA = "EXT_CONFMGR_EXTRA";
    /**
     * ID of a pod that will display user's camera feed
     */
    public static final String POD_ID_EXTRA = "PODID_EXTRA";
    /**
     * ID of a conference to join
     */
    public static final String CONFERENCE_ID_EXTRA = "CONFERENCEID_EXTRA";
    /**
     * Screen name of the Panacast screen
     */
    public static final String PANACAST_ACTIVITY = "PanacastActivity";
    /**
     * Screen name of the splash screen
     */
    public static final String STARTING_ACTIVITY = "StartingActivity";
    /**
     * Screen name of the login screen
     */
    public static final String LOGIN_ACTIVITY = "LoginActivity";
    /**
     * Screen name of the video player screen
     */
    public static final String GLPLAYER_ACTIVITY = "GLPlayerActivity";
    /**
     * Type of intent request sent to MDC in order to create or join a conference
     */
    public static final String CONFERENCE_MGR_EXTRA = "CONFMGR_EXTRA";
    /**
     * Used only for metadata exchange between panascan_uvc and the Android app. Do not confuse
     * with CONFERENCE_MGR_EXTRA.
     */
    public static final String TRANSCODER_TYPE_RELAY = "relay";
    /**
     * Used only for metadata exchange between panascan_uvc and the Android app. Do not confuse with
     * CONFERENCE_MGR_EXTRA.
     */
    public static final String TRANSCODER_TYPE_TRANSCODE = "transcode";
    /**
     * Denotes that a device is a moderator
     */
    public static final String IS_MODERATOR_EXTRA = "ISMODERATOR_EXTRA";
    /**
     * ID of the authorized user
     */
    public static final String USER_ID_EXTRA = "USERID_EXTRA";
    /**
     * Denotes that a device is an NFC device
     */
    public static final String IS_NFC = "is_nfc";
    /**
     * ALIAS of the pod that will display user's camera feed
     */
    public static final String POD_ALIAS_EXTRA = "POD_ALIAS_EXTRA";
    /**
     * Host value key
     */
    public static final String HOST_KEY = "host";
    /**
     * Conference ID value key
     */
    public static final String CONF_ID_KEY = "confID";
    /**
     * User id key
     */
    public static final String USER_ID_KEY = "userID";

    /**
     * Used to signal a button press event from MDC to PanacastActivity.
     */
    public static final String BUTTON_PRESS = "com.seltedor.panacast.BUTTON_PRESS";
    /**
     * Time of the button press
     */
    public static final String BUTTON_PRESS_UTC = "com.seltedor.panacast.BUTTON_PRESS_UTC";
    /**
     * Used to signal to a waiting BUTTON PRESS activity that it was successful
     */
    public static final int BUTTON_PRESSED_OK = 0;
    /**
     * Used to signal to a waiting BUTTON PRESS activity that some error happened
     */
    public static final int BUTTON_PRESSED_EXPIRED = -1;
    /**
     * Used to signal to GLPlayer to start keep alive message to this host
     */
    public static final String START_KEEP_ALIVE = "com.seltedor.panacast.START_KEEP_ALIVE";
    /**
     * Used to signal to GLPlayer to stop keep alive message to this host
     */
    public static final String STOP_KEEP_ALIVE = "com.seltedor.panacast.STOP_KEEP_ALIVE";

    /**
     * Used to signal to GLPlayer when to start / stop running
     */
    public static final String START_STOP_APP = "com.seltedor.panacast.START_STOP_APP";
    /**
     * Used to signal to PanacastActivity to add or remove a pod
     */
    public static final String ADD_REMOVE_POD = "com.seltedor.panacast.ADD_REMOVE_POD";
    /**
     * Used to signal to Panacast Activity that conference has ended
     */
    public static final String CONFERENCE_ENDED = "com.seltedor.panacast.CONFERENCE_ENDED";
    /**
     * Used to signal to MainActivity and GLPlayer that settings are changed
     */
    public static final String SETTINGS_CHANGED = "com.seltedor.panacast.SETTINGS_CHANGED";
    /**
     * Used to signal to Panacast Activity to ignore verifying server certificate (self-sign)
     */
    public static final String IGNORE_SERVER_CERT_EXTRA = "com.seltedor.panacast.IGNORE_SERVER_CERT_VERIFICATION";
    /**
     * Used to signal to Panacast Activity actions performed by GLPlayer
     */
    public static final String PANACAST_ACTIVITY_BROADCAST_ACTION = "com.seltedor.panacast.PANACAST_ACTIVITY_BROADCAST_ACTION";
    /**
     * Used to broadcast actions from MDC to activities
     */
    public static final String BROADCAST_ACTION = "com.seltedor.panacast.BROADCAST";
    /**
     * Demo URL
     */
    public static final String DEMO_URL = "http://www.wowza.com/_h264/BigBuckBunny_115k.mov";
    /**
     * Resources for touch gestures to use in tutorial
     */
    public static final int[] TUTORIAL_RESOURCES = new int[]{
            R.drawable.single_tap,
            R.drawable.double_tap,
            R.drawable.swipe_left,
            R.drawable.swipe_right,
            R.drawable.swipe_up,
            R.drawable.swipe_down,
            R.drawable.pinch,
            R.drawable.spread
    };
    /**
     * Messages for touch gestures to use in tutorial
     */
    public static final String[] TUTORIAL_MESSAGES = new String[]{
            "Single tap toggles menu",
            "Double tap for max zoom",
            "Swipe to pan camera",
            "Swipe to pan camera",
            "Swipe to pan camera",
            "Swipe to pan camera",
            "Pinch to zoom out",
            "Spread to zoom in"
    };

}
