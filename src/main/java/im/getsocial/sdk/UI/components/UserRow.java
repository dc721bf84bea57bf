/*
 * A horizontal row with a fixed-size square avatar on the left and a styled text tag filling the
 * rest. setTag rewrites the text in the configuration's "entity" style. setAvatar clears the
 * avatar and asks the shared operation handler to fetch the picture, tagging the avatar with the
 * observer so that only the newest request's image is applied. Three checkbox bitmaps are held as
 * static fields shared by every row.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.resources.Entity;

public class UserRow extends LinearLayout {

	/**
	 * Loaded from the configuration by the first row built, and loaded again by a later row only
	 * if one of the three is still null.
	 */
	private static Bitmap unchecked;
	private static Bitmap checked;
	private static Bitmap disabled;

	private Utilities.Scaler scaler;
	private MultiTextView tag;
	private AvatarView avatar;

	public UserRow(Context context) {
		super(context);

		if (unchecked == null || checked == null || disabled == null) {
			unchecked = GetSocial.getInstance().getConfiguration().getBitmap("addParticipantUnchecked");
			checked = GetSocial.getInstance().getConfiguration().getBitmap("addParticipantChecked");
			disabled = GetSocial.getInstance().getConfiguration().getBitmap("addParticipantDisabled");
		}

		scaler = new Utilities.Scaler(context);

		setPadding(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));

		// The avatar is 36 scaled units square, and setAvatar requests the image at the avatar's
		// current width and height, which stay 0 until layout has run.
		LayoutParams layoutParams = new LayoutParams(scaler.scale(36), scaler.scale(36));
		avatar = new AvatarView(context);
		avatar.setLayoutParams(layoutParams);
		addView(avatar);

		// Zero width with weight 1 lets the tag take all the width left after the avatar and its
		// 10-unit margin.
		layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = scaler.scale(10);
		layoutParams.weight = 1f;

		tag = new MultiTextView(context);
		tag.setLayoutParams(layoutParams);
		addView(tag);
	}

	/** Set user tag */
	public void setTag(String tag) {
		this.tag.clear();
		this.tag.addText(tag, GetSocial.getInstance().getConfiguration().getTextStyle("entity"));
	}

	public void setEntity(Entity entity) {
	}

	/** Set user avatar */
	public void setAvatar(String url) {
		// A reused row drops the last user's picture first.
		avatar.setBitmap(null);
		GetImage getImage = new GetImage(url, avatar.getWidth(), avatar.getHeight());
		OperationObserver operationObserver = new OperationObserver(true) {
			@Override
			protected void onSuccess(OperationBase operation) {
				// only apply the image if this is still the latest request for the avatar
				if (avatar.getTag() == this) {
					avatar.setRoundSquare(true);
					avatar.setBitmap(((GetImage) operation).bitmap);
				}
			}

			@Override
			protected void onFailure(OperationBase operation) {
				// nothing
			}
		};

		getImage.setObserver(operationObserver);
		// Set before the request is sent, so the check in onSuccess sees this observer. A later
		// setAvatar call replaces the tag, and this request's result is then ignored.
		avatar.setTag(operationObserver);

		OperationHandler.getInstance().sendOperation(getImage);
	}

	/** Avatar not checked */
	public void setUnChecked() {
	}

	/** Avatar checked */
	public void setChecked() {
	}

	/** Avatar disabled */
	public void setDisabled() {
	}
}
