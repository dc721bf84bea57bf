/*
 * Reads the core fields of an activity, plus optional text and image URLs from a nested properties
 * object.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBasic extends Resource {

	private String guid;
	private Long date;
	private String isComment;
	private JSONObject properties;
	private String text;
	private ArrayList<String> imageList;
	
	public String getGuid() {
		return guid;
	}
	
	public Long getDate() {
		return date;
	}
	
	/**
	 * True only when the stored is_comment text is exactly 1; any other value, such as 0, gives
	 * false.
	 */
	public Boolean getIsComment() {
		return isComment.contentEquals("1");
	}
	
	public boolean hasText() {
		return text != null;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * False both when no image_list was present and when every entry in it was dropped.
	 */
	public boolean hasImageList() {
		return imageList != null && imageList.size() > 0;
	}
	
	public ArrayList<String> getImageList() {
		return imageList;
	}
	
	@Override
	protected void parse(final JSONObject json) throws JSONException {
		guid = json.getString("guid");
		date = json.getLong("created_date");
		isComment = json.getString("is_comment");
		
		// properties are optional
		properties = json.optJSONObject("properties");
		if (properties != null) {
			text = properties.optString("text", null);
			JSONArray imageListJson = properties.optJSONArray("image_list");
			if (imageListJson != null) {
				String item;
				imageList = new ArrayList<String>();
				for (int i = 0, l = imageListJson.length(); i < l; i++) {
					item = imageListJson.optString(i, null);
					
					// Drops absent entries and entries whose text is null, so JSON nulls are
					// skipped; the survivors keep their order.
					if (item != null && !item.equals("null")) {
						imageList.add(item);
					}
				}
			}
		}
		
	}
	
}
