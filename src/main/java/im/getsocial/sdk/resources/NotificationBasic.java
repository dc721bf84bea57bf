/*
 * Holds the flat fields of a notification, every one read from a required key; setStatus replaces
 * the status text and then calls callOnResourceChanged.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBasic extends Resource {

	private int id;
	private int id_user;
	private Long created_date;
	private String status;
	private String type;
	private int origin;
	private int subject;
	private String guid;

	public String getGuid() {
		return guid;
	}

	public int getId() {
		return id;
	}

	public int getId_user() {
		return id_user;
	}

	public Long getCreated_date() {
		return created_date;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Read only when status is exactly 1; any other text, such as 0, counts as unread.
	 */
	public boolean isRead() {
		return status.contentEquals("1");
	}

	public String getType() {
		return type;
	}

	public int getOrigin() {
		return origin;
	}

	public int getSubject() {
		return subject;
	}

	public void setStatus(String status) {
		this.status = status;
		callOnResourceChanged();
	}

	@Override
	protected void parse(final JSONObject json) throws JSONException {
		id = json.getInt("id");
		id_user = json.getInt("id_user");
		created_date = json.getLong("created_date");
		status = json.getString("status");
		type = json.getString("type");
		origin = json.getInt("origin");
		subject = json.getInt("subject");
		guid = json.getString("guid");
	}

}
