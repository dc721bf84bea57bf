/*
 * Parses a notification into a basic record, an origin and a subject, both found under relations.
 * Each side is recognized by the first known type key in its object. The origin is always read as
 * a user-list entry. The subject is built only for the user and activity types.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;
import im.getsocial.sdk.resource.ResourceFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Notification extends Resource {

	public enum Type {
		COMMENT, LIKE, FOLLOW, ACTIVITY;
	}

	private NotificationBasic notificationBasic;
	private UserForLists originEntity;
	private Resource subjectEntity;
	private String originEntityType;
	private String subjectEntityType;
	/**
	 * Entity's list with activity added, so an activity can be found as a subject.
	 */
	private static final List<String> entityTypes = Arrays.asList("user", "game", "developer", "charity", "cause", "activity");

	public NotificationBasic getNotificationBasic() {
		return notificationBasic;
	}

	public UserForLists getOrigin() {
		return originEntity;
	}

	public Resource getSubject() {
		return subjectEntity;
	}

	@Override
	protected void parse(final JSONObject json) throws Exception {

		ResourceFactory<NotificationBasic> notificationBasicFactory = new ResourceFactory<NotificationBasic>(
				NotificationBasic.class, json.getJSONObject("notification"));
		notificationBasic = notificationBasicFactory.get(0);

		JSONObject originJson = json.getJSONObject("relations")
				.getJSONObject("data").getJSONObject("origin");
		// The origin is always parsed as UserForLists, whichever recognized key was found.
		originEntityType = findEntityKey(originJson.keys());
		ResourceFactory<UserForLists> originFactory = new ResourceFactory<UserForLists>(
				UserForLists.class, originJson.getJSONObject(originEntityType));
		originEntity = originFactory.get(0);

		JSONObject subjectJson = json.getJSONObject("relations")
				.getJSONObject("data").getJSONObject("subject");
		subjectEntityType = findEntityKey(subjectJson.keys());
		// Only user and activity subjects are built; for game, developer, charity or cause the
		// subject stays null.
		if (subjectEntityType.equals("user")) {
			ResourceFactory<UserForLists> subjectFactory = new ResourceFactory<UserForLists>(
					UserForLists.class, subjectJson.getJSONObject(subjectEntityType));
			subjectEntity = subjectFactory.get(0);
		} else if (subjectEntityType.equals("activity")) {
			// An activity subject runs the full Activity parse, so it needs that object's own
			// relations, likesCount and likeStatus keys.
			ResourceFactory<Activity> subjectFactory = new ResourceFactory<Activity>(
					Activity.class, subjectJson.getJSONObject(subjectEntityType));
			subjectEntity = subjectFactory.get(0);

		}
	}

	private String findEntityKey(Iterator<?> keys) {
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (entityTypes.contains(key)) {
				return key;
			}
		}
		return null;
	}

}
