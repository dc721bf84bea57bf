/*
 * Feeds a ResourceFactory of activities into a ListView as Activity component rows, reusing
 * recycled rows. Rows with an image list and rows without are kept as two view types. In
 * comment-view mode the first row is the main post and the rest are its comments, and a
 * more-comments bar can show once the post has more than 4 comments.
 */
package im.getsocial.sdk.UI.content;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;

public class ActivitiesAdapter extends BaseAdapter {

	private ContentView contentView;
	private ResourceFactory<Activity> activities;

	/**
	 * Off by default, and switches getView to the comment layout.
	 */
	private boolean commentViewBehaviour;

	public ActivitiesAdapter(ContentView contentView, ResourceFactory<Activity> activities) {
		this.contentView = contentView;
		this.activities = activities;
	}

	public void setCommentViewBehaviour(boolean commentViewBehaviour) {
		this.commentViewBehaviour = commentViewBehaviour;
	}

	public int getCount() {
		return activities.size();
	}

	public Activity getItem(int position) {
		return activities.get(position);
	}

	public long getItemId(int position) {
		// Every row id is 0, so the list cannot tell rows apart by id.
		return 0;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Type 1 for activities with an image list and 0 otherwise, and it must stay below
	 * getViewTypeCount.
	 */
	public int getItemViewType(int position) {
		if (activities.get(position) instanceof Activity) {
			return activities.get(position).getActivityBasic().hasImageList() ? 1 : 0;
		}

		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		im.getsocial.sdk.UI.components.Activity discussion = (convertView == null) ? new im.getsocial.sdk.UI.components.Activity(parent.getContext(), contentView) : (im.getsocial.sdk.UI.components.Activity) convertView;
		discussion.setResource(activities.get(position));

		if (commentViewBehaviour) {
			discussion.disableClick();
			discussion.setCommentsViewBehaviour(position != 0, position == 0);
			discussion.setMaxLinesLimit(false);
			if(activities.get(0).getCommentsSummary().getNumberOfComments() > 4) {
				// If the post counts 6 comments and 7 items are loaded (the post plus 6), the bar
				// is hidden. With only 4 items loaded, rows whose getCommentsViewBehaviour is
				// false show it.
				if(activities.size() - 1 >= activities.get(0).getCommentsSummary().getNumberOfComments()) {
					discussion.showMoreCommentsBar(false);
				} else {
					discussion.showMoreCommentsBar(discussion.getCommentsViewBehaviour() ? false : true);
				}
			}

		} else {
			discussion.setCommentsViewBehaviour(false, false);
			discussion.setMaxLinesLimit(true);
		}

		return discussion;
	}
}
