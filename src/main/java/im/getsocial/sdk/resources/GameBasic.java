/*
 * Extends the shared profile with a required invite URL and reads game settings from the
 * properties object, with fixed defaults for absent keys.
 */
package im.getsocial.sdk.resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBasic extends EntityBasic {
	
	private String inviteUrl;

	public String getInviteUrl() {
		return inviteUrl;
	}

	public String getInviteSubject() {
		return getProperties().optString("invite_subject");
	}

	public String getInviteText() {
		return getProperties().optString("invite_text");
	}

	@Override
	public String getInviteImage() {
		return getProperties().optString("invite_image");
	}
	
	/**
	 * Defaults are sdk_disabled false and analytics_track_people true; getAnalyticsDisabledEvents
	 * returns null when its key is absent.
	 */
	public boolean isSdkDisabled() {
		return getProperties().optBoolean("sdk_disabled", false);
	}
	
	public JSONArray getAnalyticsDisabledEvents() {
		return getProperties().optJSONArray("analytics_disabled_events");
	}
	
	public boolean getAnalyticsTrackPeople() {
		return getProperties().optBoolean("analytics_track_people", true);
	}

	@Override
	protected void parse(final JSONObject json) throws JSONException {
		// The parent fills properties first, which the getters above depend on; invite_url is read
		// only after that.
		super.parse(json);
		inviteUrl = json.getString("invite_url");
	}
}
