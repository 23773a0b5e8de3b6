/*
 * Turns a pod-manager response into a PodMgrResponseDataSource with one PodData per pod found
 * under response.pod_info. pod_info may be one object or an array of objects. Both branches apply
 * the same per-pod rule, so a change to one must be repeated in the other. Each pod's pod_status
 * decides how much is read: a connected pod must carry every listed key, while any other status
 * yields a placeholder that keeps only the status.
 */
package com.cloud;

import android.annotation.SuppressLint;

import com.cloud.PodMgrResponseDataSource.PodInfo;
import com.cloud.PodMgrResponseDataSource.PodInfo.PodData;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class PodMgrDataSourceDeserializer implements
		JsonDeserializer<PodMgrResponseDataSource> {

	/**
	 * The suppression covers the default-locale toLowerCase used in the status checks.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public PodMgrResponseDataSource deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {

		 JsonObject jObj = (JsonObject) json;
		 JsonObject responseJson = jObj.get("response").getAsJsonObject();
		 JsonElement podInfoObject = responseJson.get("pod_info");

		 PodInfo.PodData[] podList;
		 // This is an exact class test: a single object becomes a one-element list, and anything
		 // else is cast to JsonArray.
		 if(podInfoObject.getClass() == JsonObject.class)
		 {
			 // there is only one pod detail
			 podList = new PodInfo.PodData[1];
			 JsonObject podJson = (JsonObject) podInfoObject;

			 // need to gather all the fields
			 String pod_status 	= podJson.get("pod_status").getAsString();
			 PodData pData;
			 // The comparison is case-folded, so "Connected" or "CONNECTED" take the full path
			 // while "offline" or "" take the placeholder path. No other key is read for such a
			 // pod, so a pod that is not connected may omit them.
			 if(!pod_status.toLowerCase().equals("connected")) 
			 {
				 // In the placeholder, every argument is an empty string except the status in the
				 // twelfth position and "0" in the last three positions.
				 pData = new PodData("", "", "", "", "", "", "", "", "", "", "", pod_status, "", "", "", "", "", "" , "0", "0", "0");
			 }
			 else
			 {
				 // Each get returns null for an absent key, so the chained getAsString throws and
				 // the whole response fails to deserialize.
				 String used_by_conference = podJson.get("used_by_conference").getAsString();
				 String pod_alias = podJson.get("pod_alias").getAsString();
				 String mivp_ver = podJson.get("mivp_ver").getAsString();
				 String ip_addr = podJson.get("ip_addr").getAsString();
				 String srtp_key = podJson.get("srtp_key").getAsString();
				 String last_button_press = podJson.get("last_button_press").getAsString();
				 String current_utc = podJson.get("current_utc").getAsString();
				 String sw_ver = podJson.get("sw_ver").getAsString();
				 String netmask = podJson.get("netmask").getAsString();
				 String rtsp_url = podJson.get("rtsp_url").getAsString();
				 String udp_ping_status = podJson.get("udp_ping_status").getAsString();
				 String hw_ver = podJson.get("hw_ver").getAsString();
				 String test_button = podJson.get("test_button").getAsString();
				 String pod_id = podJson.get("pod_id").getAsString();
				 String picture_format = podJson.get("picture_format").getAsString();
				 String being_used = podJson.get("being_used").getAsString();
				 String fw_update_status = podJson.get("fw_update_status").getAsString();
				 String update_require = podJson.get("update_require").getAsString();
				 String fw_download_progress = podJson.get("fw_download_progress").getAsString();
				 String fw_writing_progress = podJson.get("fw_writing_progress").getAsString();
				// The arguments are positional: their order must match the PodData constructor and
				// must stay in step with the matching call in the array branch.
				pData = new PodData(
						used_by_conference , 
						pod_alias 		,
						mivp_ver 		,
						ip_addr 		,
						srtp_key 		,
						last_button_press,
						current_utc 	,
						sw_ver 			,
						netmask 		,
						rtsp_url 		,
						udp_ping_status ,
						pod_status		,
						hw_ver 			,
						test_button 	,
						pod_id 			,
						picture_format 	,
						being_used 		,
						fw_update_status , 
						update_require , 
						fw_writing_progress , 
						fw_download_progress );
			}
			 podList[0] = pData;
		 }
		 else
		 {
			 // There are multiple JSON objects
			 JsonArray podJsonArray = (JsonArray) podInfoObject;
			 // The result has the JSON array's size, so an empty pod_info array gives an empty
			 // list. getAsJsonObject below requires every element to be an object.
			 podList = new PodInfo.PodData[podJsonArray.size()];
			 for(int pIndex = 0; pIndex < podJsonArray.size(); pIndex++)
			 {
				 JsonObject 	podJson = podJsonArray.get(pIndex).getAsJsonObject();

				 PodData pData;
				 
				 // need to gather all the fields
				 String pod_status 	= podJson.get("pod_status").getAsString();
				 // This applies the same case-folded status rule as the single-object branch.
				 if(!pod_status.toLowerCase().equals("connected")) 
				 {
					 pData = new PodData("", "", "", "", "", "", "", "", "", "", "", pod_status, "", "", "", "", "", ""  , "0", "0", "0");
				 }
				 else
				 {
					 String used_by_conference = podJson.get("used_by_conference").getAsString();
					 String pod_alias = podJson.get("pod_alias").getAsString();
					 String mivp_ver = podJson.get("mivp_ver").getAsString();
					 String ip_addr = podJson.get("ip_addr").getAsString();
					 String srtp_key = podJson.get("srtp_key").getAsString();
					 String last_button_press = podJson.get("last_button_press").getAsString();
					 String current_utc = podJson.get("current_utc").getAsString();
					 String sw_ver = podJson.get("sw_ver").getAsString();
					 String netmask = podJson.get("netmask").getAsString();
					 String rtsp_url = podJson.get("rtsp_url").getAsString();
					 String udp_ping_status = podJson.get("udp_ping_status").getAsString();
					 String hw_ver = podJson.get("hw_ver").getAsString();
					 String test_button = podJson.get("test_button").getAsString();
					 String pod_id = podJson.get("pod_id").getAsString();
					 String picture_format = podJson.get("picture_format").getAsString();
					 String being_used = podJson.get("being_used").getAsString();
					 String fw_update_status = podJson.get("fw_update_status").getAsString();
					 String update_require = podJson.get("update_require").getAsString();
					 String fw_download_progress = podJson.get("fw_download_progress").getAsString();
					 String fw_writing_progress = podJson.get("fw_writing_progress").getAsString();
					 pData = new PodData(
							used_by_conference , 
							pod_alias 		,
							mivp_ver 		,
							ip_addr 		,
							srtp_key 		,
							last_button_press,
							current_utc 	,
							sw_ver 			,
							netmask 		,
							rtsp_url 		,
							udp_ping_status ,
							pod_status		,
							hw_ver 			,
							test_button 	,
							pod_id 			,
							picture_format 	,
							being_used 		,
					        fw_update_status , 
							update_require   , 
							fw_writing_progress , 
							fw_download_progress);
				 }
				 // Each pod keeps the index it had in the JSON array.
				 podList[pIndex] = pData;
			 }
		 }
		return new PodMgrResponseDataSource(podList);
	}
}
