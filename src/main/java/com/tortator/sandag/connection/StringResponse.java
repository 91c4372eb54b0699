/*
 * Response carrying a text body; Download.readStreamToString sets a trimmed body on success and
 * null with time -1 on failure.
 */
package com.tortator.sandag.connection;

import java.util.List;
import java.util.Map;

public class StringResponse extends Response{
	private String responseString;
	
	public StringResponse(Map<String, List<String>> inHeaders, long inTime, String inResponseString){
		super(inHeaders, inTime);
		setResponseString(inResponseString);
	}
	
	public void setResponseString(String inResponseString){
		responseString = inResponseString;
	}
	
	public String getResponseString(){
		return responseString;
	}
}
