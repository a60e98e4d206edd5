// Stand-in for the webOS Java service framework (not served by any registry): one call on the Luna
// bus, holding its JSON payload and handing the reply back to whoever sent the call.
package com.palm.luna.service;

import com.palm.luna.LSException;

import java.util.function.Consumer;

import org.json.JSONObject;

public class ServiceMessage {
	private final JSONObject payload;
	private final Consumer<String> sender;

	public ServiceMessage(JSONObject payload, Consumer<String> sender) {
		this.payload = payload;
		this.sender = sender;
	}

	public JSONObject getJSONPayload() {
		return payload;
	}

	public void respond(String reply) throws LSException {
		sender.accept(reply);
	}
}
