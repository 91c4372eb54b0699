/*
 * Wraps the Response that Data delivers to a handler after each fetch.
 */
package com.tortator.sandag.data;

import com.tortator.sandag.connection.Response;

public class DataEvent {

	private Response response;

	public DataEvent(Response inResponse) {
		response = inResponse;
	}

	public Response getResponse() {
		return response;
	}

}
