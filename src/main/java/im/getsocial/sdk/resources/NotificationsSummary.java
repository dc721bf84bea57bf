/*
 * Holds the unread notification count, read from the unreadNotificationsCounter key, which differs
 * from the field name; a missing key throws.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONObject;

public class NotificationsSummary extends Resource {
	
	private int unreadNotificationsCount;
	
	public int getUnreadNotificationsCount() {
		return unreadNotificationsCount;
	}
	
	@Override
	protected void parse(final JSONObject json) throws Exception {
		unreadNotificationsCount = json.getInt("unreadNotificationsCounter");
	}

}
