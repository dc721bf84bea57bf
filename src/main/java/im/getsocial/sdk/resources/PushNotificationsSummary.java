/*
 * Holds whether push notifications are enabled and a sender id.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationsSummary extends Resource {

	private boolean enabled;
	private String senderId;

	public boolean getEnabled() {
		return enabled;
	}

	public String getSenderId() {
		return senderId;
	}

	@Override
	protected void parse(final JSONObject json) throws JSONException {
		// Read as text and then parsed, so only true, in any letter case, enables it; sender_id
		// defaults to an empty string.
		enabled = Boolean.parseBoolean(json.getString("enabled"));
		senderId = json.optString("sender_id");
	}

}
