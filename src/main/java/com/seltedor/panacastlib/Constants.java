/*
 * Shared constants: a broadcast action name and int codes for player errors, identifiers for audio
 * output routes, and protected scale factors used in zoom math.
 */
package com.seltedor.panacastlib;

public class Constants {
    public static final String GLPLAYER_BROADCAST_ACTION = "com.seltedor.panacastLib.GLPLAYER_BROADCAST_ACTION";
    public static final int STREAM_LOST = 1;
    public static final int DECODE_ERROR = 2;
    public static final int CANNOT_CONNECT = 3;
    public static final int INVALID_URL = 4;
    public static final int INVALID_FILE = 5;
    public static final int INVALID_LISTENER = 6;
    public static final String AUDIO_SOURCE_HANDSET = "com.seltedor.panacastlib.handset";
    public static final String AUDIO_SOURCE_HEADSET = "com.seltedor.panacastlib.headset";
    public static final String AUDIO_SOURCE_SPEAKER = "com.seltedor.panacastlib.speaker";
    public static final String AUDIO_SOURCE_BLUETOOTH = "com.seltedor.panacastlib.bluetooth";
    /**
     * GLCamera divides the camera height by this to get the smallest allowed zoom scale.
     */
    protected static final float RESOLUTION_CONSTANT_PORTRAIT = 2667f;
    protected static final float RESOLUTION_CONSTANT_LANDSCAPE = 853f;
    protected static final float FULL_ZOOM_CONSTANT = 261f;
}
