/*
 * Holds whether ads are enabled and an app id, with false and an empty string as defaults.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsSummary extends Resource {

	private boolean enabled = false;
	private String bluTrumpetAppId = new String();

	public boolean isEnabled() {
		return enabled;
	}

	public String getBluTrumpetAppId() {
		return bluTrumpetAppId;
	}

	@Override
	protected void parse(final JSONObject json) throws JSONException {
		// Missing keys fall back to the same defaults the fields start with, so an empty object
		// gives disabled and an empty id.
		enabled = json.has("enabled") ? json.getBoolean("enabled") : false;
        bluTrumpetAppId = json.has("bluTrumpetAppId") ? json.getString("bluTrumpetAppId") : "";
	}

}
