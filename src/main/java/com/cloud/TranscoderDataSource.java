/*
 * Holds a Gson-mapped reply under the "response" key, carrying an RTSP URL, an auth token and a
 * nested audio_params object with codec, address and RTP port values. Every field, ports included,
 * is a String, and any key missing from the JSON leaves its field null.
 */
package com.cloud;

import com.google.gson.annotations.SerializedName;

public class TranscoderDataSource {
	public static class Response {
		@SerializedName("rtsp_url")
		public String rtsp_url;
		
		@SerializedName("auth_token")
		public String auth_token;
		
		@SerializedName("audio_params")
		public AudioParams audioParams;
		
	    public static class AudioParams {
	    	@SerializedName("audio_codec")
	    	public String audio_codec;
	    	
	    	@SerializedName("audio_ip_addr")
	    	public String audio_ip_addr;
	    	
	    	@SerializedName("audio_rtp_cloud_xmit_port")
	    	public String audio_rtp_cloud_xmit_port;
	    	
	    	@SerializedName("audio_rtp_cloud_recv_port")
	    	public String audio_rtp_cloud_recv_port;
	    }
	};
	
	@SerializedName("response")
	public Response response;
}
