/*
 * Maps a JSON reply shaped as {"response": {"pod_info": [...]}} onto nested classes through Gson's
 * SerializedName keys. It can also be built directly from an array of PodData, which the
 * constructor wraps in a PodInfo. print walks that array and writes a few fields of each entry to
 * the Android debug log, tagged with this class's simple name.
 */
package com.cloud;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class PodMgrResponseDataSource {
	@SerializedName("response")
	public PodInfo response;
			
	/**
	 * Keeps the caller's array reference as is, so later changes to that array show through
	 * pod_info; passing null leaves pod_info null.
	 */
	public PodMgrResponseDataSource(PodInfo.PodData [] podData) {
		response = new PodInfo(podData);
	}
	
	public static class PodInfo{
		
		@SerializedName("pod_info")
		public PodData [] pod_info;
		
		public PodInfo(PodData [] podData) {
			pod_info = podData;
		}
		
		/**
		 * One entry of pod_info, where every value, flags and progress figures included, is held
		 * as a String with no parsing or checking.
		 */
		public static class PodData {	
			@SerializedName("used_by_conference")
			public String used_by_conference;
			
			@SerializedName("pod_alias")
			public String pod_alias;
			
			@SerializedName("mivp_ver")
			public String mivp_ver;
			
			@SerializedName("ip_addr")
			public String ip_addr;
			
			@SerializedName("srtp_key")
			public String srtp_key;
			
			@SerializedName("last_button_press")
			public String last_button_press;
			
			@SerializedName("current_utc")
			public String current_utc;
			
	        @SerializedName("sw_ver")
	        public String sw_ver;
	        
	        @SerializedName("netmask")
	        public String netmask;
	        
	        @SerializedName("rtsp_url")
	        public String rtsp_url;
	        
	        @SerializedName("udp_ping_status")
	        public String udp_ping_status;
	        
	        @SerializedName("pod_status")
	        public String pod_status;
	        
	        @SerializedName("hw_ver")
	        public String hw_ver;
	        
	        @SerializedName("test_button")
	        public String test_button;
	        
	        @SerializedName("pod_id")
	        public String pod_id;
	        
	        @SerializedName("picture_format")
	        public String picture_format;
	        
	        @SerializedName("being_used")
	        public String being_used;
	        
	        @SerializedName("fw_update_status")
	        public String fw_update_status;
	        
	        @SerializedName("update_require")
	        public String update_require;
	        
	        @SerializedName("fw_writing_progress")
	        public String fw_writing_progress;
	        
	        @SerializedName("fw_download_progress")
	        public String fw_download_progress;
	        
	        /**
	         * Arguments fill fields strictly in declaration order, and several names differ from
	         * the JSON keys (version fills mivp_ver, usedBy fills used_by_conference), so callers
	         * must keep the positional order exactly.
	         */
	        public PodData(String usedBy, String podAlias, String version, String ip, String srtp_key, String lastButtonPress, String currentUtc,
	        		String sw_ver, String netMask, String rtspURL, String udpPingStatus, String podStatus, String hwVer, String testButton,
	        		String podId, String pictureFormat, String beingUsed, String fw_update_status, String update_require,
	        		String fw_writing_progress, String fw_download_progress) {
	        	this.used_by_conference = usedBy;
	        	this.pod_alias = podAlias;
	        	this.mivp_ver = version;
	        	this.ip_addr = ip;
	        	this.srtp_key = srtp_key;
	        	this.last_button_press = lastButtonPress;
	        	this.current_utc = currentUtc;
	        	this.sw_ver = sw_ver;
	        	this.netmask = netMask;
	        	this.rtsp_url = rtspURL;
	 	        this.udp_ping_status = udpPingStatus;
	 	        this.pod_status = podStatus;
	 	        this.hw_ver = hwVer;
	 	        this.test_button = testButton;
	 	        this.pod_id = podId;
	 	        this.picture_format = pictureFormat;
	 	        this.being_used = beingUsed;
	 	        this.fw_update_status = fw_update_status;
	 	        this.update_require = update_require;
	 	        this.fw_writing_progress = fw_writing_progress;
	 	        this.fw_download_progress = fw_download_progress;
	        }
		};
	};
	
	/**
	 * Needs response and response.pod_info to be non-null, or the loop throws
	 * NullPointerException; an empty array logs nothing, and two pods give six lines, three per
	 * pod in order.
	 */
	public void print() {
		for(int i = 0; i < response.pod_info.length; i++) {
			// A null field still logs, since string concatenation turns it into the text "null".
			Log.d(PodMgrResponseDataSource.class.getSimpleName(),"used_by_conference = " + response.pod_info[i].used_by_conference);
			Log.d(PodMgrResponseDataSource.class.getSimpleName(),"being_used = " + response.pod_info[i].being_used);
			// The SRTP key itself is never written to the log, only whether one is present
			Log.d(PodMgrResponseDataSource.class.getSimpleName(),"srtp_key = " + (response.pod_info[i].srtp_key == null ? "null" : "<redacted>"));
		}
	}
};
