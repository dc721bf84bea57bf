/*
 * Lays out one chat list row: a rounded-square avatar on the left, the user name beside it with
 * the timestamp at the right edge, the last message under the name, and a divider under the
 * avatar. Setters fill each part. setDate picks a time, the localized yesterday string or a short
 * date, and setAvatar either shows a placeholder or starts an image load whose result is kept only
 * while the row still expects it.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.CompatibilityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatListRow extends RelativeLayout {

    public static final int AVATAR_ID = 100;
    public static final int TAG_ID = 101;
    public static final int LAST_MESSAGE_ID = 102;
    public static final int TIMESTAMP_ID = 103;

    private AvatarView avatar;
    private MultiTextView tag;
    private TextView lastMessage;
    private TextView timeStamp;

    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());

    public ChatListRow(Context context) {
        super(context);

        // List views require AbsListView.LayoutParams on their item views, so the row sets them
        // itself.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        /* AVATAR */
        LayoutParams params = new LayoutParams(scaler.scale(36), scaler.scale(36));
        params.setMargins(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));
        avatar = new AvatarView(context);
        avatar.setId(AVATAR_ID);
        avatar.setLayoutParams(params);
        avatar.setRoundSquare(true);
        addView(avatar);

        /* TAG */
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The name is bounded on both sides so that a long name stops before the timestamp; the
        // timestamp is referenced by id before it is added, which RelativeLayout resolves at
        // layout time.
        params.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        params.addRule(RelativeLayout.LEFT_OF, TIMESTAMP_ID);
        params.topMargin = scaler.scale(10);
        tag = new MultiTextView(context);
        tag.setId(TAG_ID);
        tag.setLayoutParams(params);
        tag.setMaxLines(1);
        addView(tag);

        /* LAST MESSAGE */
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        params.addRule(RelativeLayout.BELOW, TAG_ID);
        lastMessage = new TextView(context);
        Utilities.setTextStyle(lastMessage, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
        lastMessage.setId(LAST_MESSAGE_ID);
        lastMessage.setLayoutParams(params);
        lastMessage.setIncludeFontPadding(false);
        lastMessage.setSingleLine();
        lastMessage.setEllipsize(TextUtils.TruncateAt.END);
        lastMessage.setContentDescription("Last Message");
        addView(lastMessage);

        /* TIMESTAMP */
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = scaler.scale(16);
        params.rightMargin = scaler.scale(10);
        timeStamp = new TextView(context);
        Utilities.setTextStyle(timeStamp, GetSocial.getInstance().getConfiguration().getTextStyle("timestamp"));
        timeStamp.setId(TIMESTAMP_ID);
        timeStamp.setLayoutParams(params);
        timeStamp.setContentDescription("Time Stamp");
        addView(timeStamp);

        /* DIVIDER */
        params = new LayoutParams(LayoutParams.FILL_PARENT, GetSocial.getInstance().getConfiguration().getDimension("divider", scaler));
        // Placed below the avatar, so the avatar's 10-unit margins set the row height above the
        // divider; the divider's thickness and color come from the configuration.
        params.addRule(RelativeLayout.BELOW, AVATAR_ID);
        View divider = new View(getContext());
        divider.setLayoutParams(params);
        divider.setBackgroundColor(GetSocial.getInstance().getConfiguration().getColor("divider"));
        addView(divider);
    }

    public void setUsername(String name) {
        tag.clear();
        tag.addText(name, GetSocial.getInstance().getConfiguration().getTextStyle("entity"));
    }

    public void setLastMessage(String lastMessageText) {
        lastMessage.setText(lastMessageText);
    }

    public void setDate(long timestamp) {
        // -1 marks a missing timestamp and clears the text.
        if (timestamp == -1) {
            timeStamp.setText("");
        }
        else {
            // Both times are turned into whole days since the epoch in UTC by integer division, so
            // result counts day boundaries crossed rather than elapsed hours: 0 means the same day
            // and 1 the previous day.
            long today = System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS;
            long thatDay = timestamp / DateUtils.DAY_IN_MILLIS;
            long result = today - thatDay;

            if (result == 0) {
                // The same day shows 24-hour hours and minutes.
                timeStamp.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp)));
            } else if (result == 1) {
                timeStamp.setText(Localisation.getStrings().TimestampYesterday);
            } else {
                // Anything older, or a negative result for a future timestamp, shows the day of
                // the month and a short month name.
                timeStamp.setText(new SimpleDateFormat("d LLL", Locale.getDefault()).format(new Date(timestamp)));
            }
        }
    }

    public void setAvatar(String url) {
    	
        // A reused row drops the last chat's picture first.
        avatar.setBitmap(null);

        // An empty or null url clears the tag, so any load still pending from an earlier url no
        // longer matches and is ignored.
        if (TextUtils.isEmpty(url)) {
            avatar.setTag(null);
            // The placeholder is set as the view's background, drawn under the avatar bitmap,
            // which stays null here.
            CompatibilityManager.viewSetBackground(avatar, GetSocial.getInstance().getConfiguration().getDrawable("placeholderChatGroupAvatar"));
        } else {
            // Requests the image at the avatar's current width and height.
            GetImage getImage = new GetImage(url, avatar.getWidth(), avatar.getHeight());

            OperationObserver operationObserver = new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    // The loaded bitmap is shown unless the row has since been given another
                    // avatar. Failure leaves the avatar empty.
                    if (avatar.getTag() == this) {
                        ChatListRow.this.avatar.setBitmap(((GetImage) operation).bitmap);
                    }
                }

                @Override
                protected void onFailure(OperationBase operation) {

                }
            };
            getImage.setObserver(operationObserver);
            // The tag holds the newest observer and onSuccess compares against it, so only the
            // last request made for this row can set its bitmap.
            avatar.setTag(operationObserver);

            OperationHandler.getInstance().sendOperation(getImage);
        }
    }

    public void setAvatarClickListener(OnClickListener clickListener) {
        avatar.setOnClickListener(clickListener);
    }
}
