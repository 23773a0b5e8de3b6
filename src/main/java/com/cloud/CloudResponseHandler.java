package com.cloud;

/**
 * Callbacks for cloud requests. Each operation has a success method that carries the parsed fields
 * and a failure method that carries an error code and text.
 */
public interface CloudResponseHandler 
{
	/**
	 * Interface fields are implicitly public static final. Values 1 to 5 are distinct, and 0 is
	 * not used.
	 */
	static final int INTERNET_CONNECTION_ERROR  = 1;
	static final int CONFERENCE_IS_OVER 		= 2;
	static final int INVALID_RESPONSE 			= 3;
	static final int CAMERA_DISCONNECTED 		= 4;
	static final int CAMERA_BEING_USED 			= 5;
	
    /**
     * Called when creating a conference has been successful.
     */
	public void onCreateConferenceSuccess(PodMgrResponseDataSource p, String startTime, String sessionID, String moderatorID, String rtsp, String SIP, boolean audioOnly, String audioBridgeNumber);

    /**
     * Called when creating a conference has failed.
     */
    public void onCreateConferenceFailure(int error, String errorString, String reason);

    /**
     * Called when joining a conference has been successful.
     */
    public void onJoinConferenceSuccess(String startTime, String sessionID, String rtsp, boolean audioOnly);
	
    /**
     * Called when joining a conference has failed.
     */
	public void onJoinConferenceFailure(int error, String errorString, String reason);

    /**
     * Called when the SRV lookup has been successful.
     */
	public void onSRVLookupSuccess(String url);

    /**
     * Called when the SRV lookup has failed.
     */
	public void onSRVLookupFailure(String error);

    /**
     * Called when the conference manager for a user id has been found.
     */
    public void onGetConfmgrFromUserIdSuccess( String id, String url );

    /**
     * Called when the conference manager for a user id could not be found.
     */
    public void onGetConfmgrFromUserIdFailure(String error);

    /**
     * Called when the transcoder has been started, with its stream settings.
     */
    public void onStartTranscoderSuccess(String conferenceID,
			String sessionID,
			String podID,
			boolean transDiff,
			String transcoderIP,
			String videoPort,
			String audioPort,
			String videoRTSPURL,
			String audioRTSPURL,
			String audioAACRTSPURL,
			String url[],
			String uri[],
			String resolution,
			String bitrate,
			String fps,
			String aspect,
			String profile,
			String codec,
			String password,
			String mode);

    /**
     * Called when the firmware update has been successful.
     */
	public void onFirmwareUpdateSuccess( int status, String podID, String reason );
    /**
     * Called when the firmware update has failed.
     */
	public void onFirmwareUpdateFailure( int error, String errorString );
    /**
     * Called when the transcoder could not be started.
     */
	public void onStartTranscoderFailure(int error, String errorString, String reason);

}
