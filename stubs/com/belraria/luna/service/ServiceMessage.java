/*
 * Stand-in for the bus (com.belraria.luna), which is not in this repository.
 * ServiceMessage: a call to a method (or the reply to a call); its replies go to the caller.
 */
package com.belraria.luna.service;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import com.belraria.luna.LSException;

public class ServiceMessage {
	private final String category;
	private final String method;
	private final String payload;
	private final String appId;
	private final Consumer<String> replies;
	private JSONObject json;

	public ServiceMessage(String category, String method, String payload, String appId, Consumer<String> replies) {
		this.category = category;
		this.method = method;
		this.payload = payload;
		this.appId = appId;
		this.replies = replies;
	}

	/** the payload, parsed once; handlers may change it */
	public JSONObject getJSONPayload() throws JSONException {
		if (json == null) {
			json = payload == null || payload.trim().isEmpty() ? new JSONObject() : new JSONObject(payload);
		}
		return json;
	}

	public String getPayload() {
		return payload;
	}

	public String getCategory() {
		return category;
	}

	public String getMethod() {
		return method;
	}

	public String getApplicationID() {
		return appId;
	}

	boolean wantsSubscription() {
		try {
			return getJSONPayload().optBoolean("subscribe");
		} catch (JSONException e) {
			return false;
		}
	}

	public void respond(String text) throws LSException {
		if (replies != null) {
			replies.accept(text);
		}
	}

	public void respondTrue() throws LSException {
		respond("{\"returnValue\":true}");
	}

	public void respondError(String errorCode, String errorText) throws LSException {
		JSONObject r = new JSONObject();
		r.put("returnValue", false);
		r.put("errorCode", errorCode);
		r.put("errorText", errorText);
		respond(r.toString());
	}
}
