/*
 * Gson model for a body shaped response.conference_manager, held in two nested public fields.
 */
package com.cloud;

import com.google.gson.annotations.SerializedName;

public class ConfMgrResponseDataSource 
{
	public static class Response
	{
		@SerializedName("conference_manager") 
		public String conference_manager;
	}
	
	@SerializedName("response") 
	public Response response;
}
