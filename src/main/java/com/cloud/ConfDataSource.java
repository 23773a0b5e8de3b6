/*
 * Mirrors the JSON body response.conference_info as nested public objects, with each Gson
 * SerializedName key equal to its field name. ConferenceDeserializer builds an instance through
 * the outer constructor. That constructor passes all twelve values through ConferenceInfo into
 * ConferenceData in one fixed order, so the three parameter lists must stay aligned. Array
 * arguments are stored as given, not copied.
 */
package com.cloud;

import com.google.gson.annotations.SerializedName;

public class ConfDataSource {
	
	public static class ConferenceInfo
	{
		public ConferenceInfo( String sTime,
				String confID,
				String audioBridgePass,
				String sessionID,
				String[] attendeeID,
				String audioBridgeSipInfo,
				String location,
				String moderatorID,
				String duration,
				String audioBridgeNum,
				String sip_calling_number,
				String[] podID)
		{
			conference_info = new ConferenceData(sTime, confID, audioBridgePass, sessionID, attendeeID, audioBridgeSipInfo, location, moderatorID, duration, audioBridgeNum, sip_calling_number, podID);
		}
		
		/**
		 * The extra conference_info level reproduces the response's nesting, so the object has the
		 * same response.conference_info shape that the deserializer reads.
		 */
		@SerializedName("conference_info")
		public ConferenceData conference_info;
		public static class ConferenceData
		{
			public ConferenceData( String sTime,
					String confID,
					String audioBridgePass,
					String sessionID,
					String[] attendeeID,
					String audioBridgeSipInfo,
					String location,
					String moderatorID,
					String duration,
					String audioBridgeNum,
					String sip_calling_number,
					String[] podID)
			{
				start_time = sTime;
				conference_id = confID;
				audio_bridge_passcode = audioBridgePass;
				session_id = sessionID;
				attendee_id = attendeeID;
				audio_bridge_sip_info = audioBridgeSipInfo;
				this.location = location;
				moderator_id = moderatorID;
				this.duration = duration;
				audio_bridge_num = audioBridgeNum;
				this.sip_calling_number = sip_calling_number;
				pod_id = podID;
			}

			@SerializedName("start_time") 
			public String start_time;
			@SerializedName("conference_id") 
			public String conference_id;
			@SerializedName("audio_bridge_passcode") 
			public String audio_bridge_passcode;
			@SerializedName("session_id") 
			public String session_id;
			/**
			 * An array even when the JSON holds one value: the deserializer turns a single
			 * attendee into a one-element array.
			 */
			@SerializedName("attendee_id") 
			public String[] attendee_id;
			@SerializedName("audio_bridge_sip_info") 
			public String audio_bridge_sip_info;
			@SerializedName("location") 
			public String location;
			@SerializedName("moderator_id") 
			public String moderator_id;
			@SerializedName("duration") 
			public String duration;
			@SerializedName("audio_bridge_num") 
			public String audio_bridge_num;
			@SerializedName("sip_calling_number") 
			public String sip_calling_number;
			/**
			 * Like attendee_id, a lone JSON value arrives here as a one-element array.
			 */
			@SerializedName("pod_id") 
			public String[] pod_id;
		}
	}
	
	/**
	 * Twelve positional values in the order start time, conference id, passcode, session id,
	 * attendee ids, SIP info, location, moderator, duration, bridge number, SIP calling number and
	 * pod ids. Swapping two String arguments compiles, but the values land in the wrong fields.
	 */
	public ConfDataSource( String sTime,
			String confID,
			String audioBridgePass,
			String sessionID,
			String[] attendeeID,
			String audioBridgeSipInfo,
			String location,
			String moderatorID,
			String duration,
			String audioBridgeNum,
			String sip_calling_number,
			String[] podID)
	{
		response = new ConferenceInfo(sTime, confID, audioBridgePass, sessionID, attendeeID, audioBridgeSipInfo, location, moderatorID, duration, audioBridgeNum, sip_calling_number, podID);
	}
	
	@SerializedName("response") 
	public ConferenceInfo response;
}
