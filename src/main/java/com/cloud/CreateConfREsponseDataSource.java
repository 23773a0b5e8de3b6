/*
 * Gson model for a body shaped response.conference_id, held in two nested public fields.
 */
package com.cloud;

import com.google.gson.annotations.SerializedName;

public class CreateConfREsponseDataSource 
{
	public static class Response
	{
		@SerializedName("conference_id") 
		public String conference_id;
	}
	
	@SerializedName("response") 
	public Response response;
}
