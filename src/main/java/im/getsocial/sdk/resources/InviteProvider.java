/*
 * Describes one invite channel as public fields filled from JSON; the id key becomes provider and
 * the name key becomes title.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteProvider extends Resource {

	public String provider;
	public String title;
	public String description;
	public String imageUrl;
	public int displayOrder;
	public String inviteSubject;
	public String inviteText;
	public String inviteImageUrl;
	public JSONObject properties;

	@Override
	protected void parse(final JSONObject json) throws JSONException {
		// The first five keys are required. The invite subject and text become empty strings when
		// missing or JSON null, and properties stays null when it is absent or not an object.
		provider = json.getString("id");
		title = json.getString("name");
		description = json.getString("description");
		imageUrl = json.getString("image_url");
		displayOrder = json.getInt("display_order");
		inviteSubject = json.isNull("invite_subject") ? "" : json.optString(
				"invite_subject", "");
		inviteText = json.isNull("invite_text") ? "" : json.optString(
				"invite_text", "");
		inviteImageUrl = json.optString("invite_image_url", "");
		properties = json.optJSONObject("properties");
	}

}
