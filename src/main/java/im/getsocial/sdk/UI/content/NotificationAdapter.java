/*
 * Binds a ResourceFactory of Notification resources to Notification row views. Each row gets a
 * localised text and an icon chosen by notification type, plus the origin user's avatar, a
 * relative time and a background colour for read or unread. A tap marks the row as read
 * optimistically, updating the unread counter and local status at once. It then sends a ToggleRead
 * operation, and applies the same toggle again to undo the change if that operation fails. Finally
 * the tap opens the followed user's profile or the Activity the notification refers to.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.notification.NotificationCenter;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.ToggleRead;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Notification;
import im.getsocial.sdk.resources.NotificationBasic;
import im.getsocial.sdk.resources.UserForLists;
import im.getsocial.sdk.strings.Localisation;

public class NotificationAdapter extends BaseAdapter {

	private Context context;
	private Configuration configuration = GetSocial.getInstance().getConfiguration();
	
	/**
	 * These static icons load once, when the class is first initialised, so the GetSocial
	 * configuration must be ready before this adapter class is first used.
	 */
	private static final Bitmap commentIcon = GetSocial.getInstance().getConfiguration().getBitmap("notificationIconComment");
	private static final Bitmap likeIcon = GetSocial.getInstance().getConfiguration().getBitmap("notificationIconLike");
	private static final Bitmap followIcon = GetSocial.getInstance().getConfiguration().getBitmap("notificationIconFollow");

	private ResourceFactory<Notification> notifications;
	
	public NotificationAdapter(Context context, ResourceFactory<Notification> notifications) {
		this.context = context;
		this.notifications = notifications;
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Notification getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final im.getsocial.sdk.UI.components.Notification notification;

		if (convertView == null) {
			notification = new im.getsocial.sdk.UI.components.Notification(context);
		} else {
			// Recycled rows are reused, and every visible field is reset below.
			notification = (im.getsocial.sdk.UI.components.Notification) convertView;
		}

		final Notification resource = notifications.get(position);
		final NotificationBasic notificationBasic = resource.getNotificationBasic();
		final String notificationType = notificationBasic.getType();
		UserForLists origin = resource.getOrigin();
		String authorName = origin.getUser().getDisplayName();
		// Four types are handled: "comment", "like", "like_comment" and "follow". The two like
		// types share likeIcon.
		if (notificationType.contentEquals("comment")) {
			notification.setText(Localisation.getStrings().NotificationCommentedOnActivity, authorName);
			notification.setIcon(commentIcon);
		} else if (notificationType.contentEquals("like")) {
			notification.setText(Localisation.getStrings().NotificationLikedActivity, authorName);
			notification.setIcon(likeIcon);
		} else if (notificationType.contentEquals("like_comment")) {
			notification.setText(Localisation.getStrings().NotificationLikedComment, authorName);
			notification.setIcon(likeIcon);
		} else if(notificationType.contentEquals("follow")) {
			notification.setText(Localisation.getStrings().NotificationFollowUser, authorName);
			notification.setIcon(followIcon);
		}
		notification.setAvatar(origin);
		// created_date is multiplied by 1000, so it is taken to be in seconds and converted to
		// milliseconds for comparison with the current time.
		notification.setTime(Utilities.getRelativeTime(notificationBasic.getCreated_date() * 1000L, System.currentTimeMillis()));
		notification.setBackgroundColor(resource.getNotificationBasic().isRead() ? configuration.getColor("listItemRead") : configuration.getColor("listItemUnread"));
		
		notification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!notificationBasic.isRead()) {
					// This branch runs only for unread items, so the delta is always −1 and the
					// status becomes "1". notifyDataSetChanged then redraws the row with the read
					// colour.
					NotificationCenter.getInstance().changeNumberOfUnreadNotifications(notificationBasic.isRead() ? 1 : -1);
					notificationBasic.setStatus(notificationBasic.isRead() ? "0" : "1");
					notifyDataSetChanged();
					
					ToggleRead toggleRead = new ToggleRead();
					toggleRead.id = notificationBasic.getGuid();
					// The new status is sent to the server, and the failure observer below applies
					// the same toggle again to restore it.
					toggleRead.status = notificationBasic.getStatus();
					toggleRead.setObserver(new OperationObserver(true) {
						@Override
						protected void onSuccess(OperationBase operation) {

						}

						@Override
						protected void onFailure(OperationBase operation) {
							// Revert the optimistic read state change
							NotificationCenter.getInstance().changeNumberOfUnreadNotifications(notificationBasic.isRead() ? 1 : -1);
							notificationBasic.setStatus(notificationBasic.isRead() ? "0" : "1");
							notifyDataSetChanged();
						}
					});
					OperationHandler.getInstance().sendOperation(toggleRead);
				}
				
				if(notificationType.contentEquals("follow")) {
					// Only a subject that is a UserForLists opens a profile. Any other follow
					// subject does nothing beyond marking the row as read.
					if(resource.getSubject() instanceof UserForLists) {
						GetSocial.getInstance().onUserAvatarClickIntent(((UserForLists) resource.getSubject()).getUser().getGuid());
					}
					
				} else {
					// Every non-follow type assumes its subject is an Activity resource. The cast
					// throws ClassCastException otherwise.
					ContentView targetContentView = new im.getsocial.sdk.UI.content.Activity(context, (im.getsocial.sdk.resources.Activity)resource.getSubject(), false);
					GetSocial.getController().showContentView(targetContentView);
				}
			}
		});
		return notification;
	}
}
