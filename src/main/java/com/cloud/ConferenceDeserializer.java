/*
 * Builds a ConfDataSource from a conference-info response by reading each field of
 * response.conference_info by hand. Most keys are required: get returns null for an absent key,
 * and the getAsString that follows then throws. session_id is the only optional key. pod_id and
 * attendee_id may each be a single value or an array, and both end up as String arrays.
 */
package com.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class ConferenceDeserializer implements
		JsonDeserializer<ConfDataSource> {

	@Override
	public ConfDataSource deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {

		// The cast requires the root element to be a JSON object.
		JsonObject jo = (JsonObject) json;
	    JsonObject responseJson = jo.get("response").getAsJsonObject();
	    JsonObject confInfoJson = responseJson.get("conference_info").getAsJsonObject();
	    
	    String start_time  				= confInfoJson.get("start_time").getAsString();
	    String conference_id  			= confInfoJson.get("conference_id").getAsString();
	    String audio_bridge_passcode  	= confInfoJson.get("audio_bridge_passcode").getAsString();
	    
		// This default is kept when the key is absent, so callers test for "NotFound" rather than
		// null.
		String session_id =   "NotFound";
        
		JsonElement sid = confInfoJson.get("session_id");
		if (sid != null)
		{
			session_id =	  ((JsonPrimitive)sid).getAsString();
		}	
		String audio_bridge_sip_info  	= confInfoJson.get("audio_bridge_sip_info").getAsString();
	    String location  				= confInfoJson.get("location").getAsString();
	    String moderator_id  			= confInfoJson.get("moderator_id").getAsString();
	    String duration  				= confInfoJson.get("duration").getAsString();
	    String audio_bridge_num  		= confInfoJson.get("audio_bridge_num").getAsString();
	    String sip_calling_number  		= confInfoJson.get("sip_calling_number").getAsString();

	    String[] pod_id = null;

	    JsonElement obj = confInfoJson.get("pod_id");
	    
	    // This is an exact class test. A primitive such as "p1" becomes {"p1"}. Anything else is
	    // cast to JsonArray, so ["p1","p2"] gives two elements and [] gives a zero-length array.
	    if(obj.getClass() == JsonPrimitive.class)
	    {
	    	pod_id = new String[1];
	    	pod_id[0] = ((JsonPrimitive)obj).getAsString();
	    }
	    else
	    {
	    	JsonArray jArr = (JsonArray)obj;
	    	
	    	pod_id = new String[jArr.size()];
	    	for(int jIndex = 0; jIndex < jArr.size(); jIndex++)
	    	{
	    		pod_id[jIndex] = jArr.get(jIndex).getAsString();
			}	
	    }
	    
	    String[] attendee_ids ;
        JsonElement attendee_obj = confInfoJson.get("attendee_id");
        
       	// The same single-or-array rule as pod_id applies to the attendee list.
       	if(attendee_obj.getClass() == JsonPrimitive.class)
     	{
	    	attendee_ids = new String[1];
	    	attendee_ids[0] = ((JsonPrimitive)attendee_obj).getAsString();
	    }
	    else
	    {
	    	JsonArray jArr = (JsonArray)attendee_obj;
	    	attendee_ids = new String[jArr.size()];
	    	for(int jIndex = 0; jIndex < jArr.size(); jIndex++)
	    	{
	    		attendee_ids[jIndex] = jArr.get(jIndex).getAsString();
			}	
	    }
		ConfDataSource cds = new ConfDataSource(start_time, conference_id, audio_bridge_passcode, session_id, attendee_ids, audio_bridge_sip_info, location, moderator_id, duration, audio_bridge_num, sip_calling_number, pod_id);
		return cds;
	}
}
