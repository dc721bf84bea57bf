/*
 * Holds one friend entry from an outside provider: the provider name, the user's id at that
 * provider, an avatar and a display name.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend extends Resource {

	private String provider;
	private String userProviderId;
	private String avatar;
	private String displayName;

	public String getProvider() {
		return provider;
	}

	public String getUserProviderId() {
		return userProviderId;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	protected void parse(final JSONObject json) throws JSONException {
		// All four keys are required; a missing one throws JSONException, and the fields read
		// before it stay set.
		provider = json.getString("provider");
		userProviderId = json.getString("user_provider_id");
		avatar = json.getString("avatar");
		displayName = json.getString("display_name");
	}

}
