/*
 * Base result type holding response headers and the fetch time in milliseconds. Download's cache
 * compares that time against a timeout, and a time of -1 marks a failed fetch.
 */
package com.tortator.sandag.connection;

import java.util.List;
import java.util.Map;

public class Response {
	private Map<String, List<String>> headers;
	private long time;
	
	public Response(Map<String, List<String>> inHeaders, long inTime){	
		setHeaders(inHeaders);
		setTime(inTime);
	}
	
	public long getTime(){
		return time;
	}
	
	public void setTime(long inTime){
		time = inTime;
	}
	
	public Map<String, List<String>> getHeaders(){
		return headers;
	}
	
	public void setHeaders(Map<String, List<String>> inHeaders){
		headers = inHeaders;
	}
}
