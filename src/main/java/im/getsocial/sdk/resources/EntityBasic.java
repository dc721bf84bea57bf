/*
 * Holds the shared profile fields: guid, display name, avatar and a properties object; the avatar
 * and properties setters each store the value first and then call callOnResourceChanged.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class EntityBasic extends Resource {

	private String guid;
	private String avatar;
	private String displayName;
	private JSONObject properties;

	public String getGuid() {
		return guid;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getDisplayName() {
		return displayName;
	}

	public JSONObject getProperties() {
		return properties;
	}

	public String getInviteImage() {
		return properties.optString("invite_image");
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
		callOnResourceChanged();
	}

	public void setProperties(JSONObject properties) {
		this.properties = properties;
		callOnResourceChanged();
	}

	@Override
	protected void parse(final JSONObject json) throws JSONException {
		guid = json.getString("guid");
		// optString gives an empty string when avatar is missing, so the field is not null after
		// parse.
		avatar = json.optString("avatar");
		displayName = json.getString("display_name");
		
		// isNull is true both for a missing key and for JSON null; either way an empty object is
		// stored, so getInviteImage reads an empty string instead of failing.
		if (!json.isNull("properties")) {
			properties = json.getJSONObject("properties");
		}else {
			properties = new JSONObject("{}");
		}
	}

}
