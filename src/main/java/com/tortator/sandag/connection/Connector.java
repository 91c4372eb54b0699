/*
 * Holds one HTTP exchange's result for Download: the body stream, the response headers and the
 * status code. A failed request is represented by a null stream, null headers and code -1, which
 * callers treat as a non-2xx response.
 */
package com.tortator.sandag.connection;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class Connector {
	private InputStream inStream;
	private Map<String, List<String>> headers;
	private int responseCode;

	public Connector(InputStream inInStream, Map<String, List<String>> inHeaders,
			int inResponseCode) {
		setHeaders(inHeaders);
		setInputStream(inInStream);
		setResponseCode(inResponseCode);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public InputStream getInputStream() {
		return inStream;
	}

	public void setInputStream(InputStream inInStream) {
		inStream = inInStream;
	}

	public void setHeaders(Map<String, List<String>> inHeaders) {
		headers = inHeaders;
	}

	public void setResponseCode(int inResponseCode) {
		responseCode = inResponseCode;
	}
}
