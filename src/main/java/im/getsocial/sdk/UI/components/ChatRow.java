/*
 * Builds one chat list row: a round-square avatar, a message bubble held in a frame, and a
 * timestamp line beneath it. The constructor creates the views with scaled sizes, but the bubble
 * frame and the date get their final positions only from isMine. isMine switches between a
 * right-aligned layout for the local user's messages and a left layout beside the avatar for other
 * users' messages. setMessage, setDate and setAvatar then fill in the content. setAvatar shows a
 * shared default bitmap at once and swaps in a downloaded one later, unless the row has been
 * rebound in the meantime.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quickblox.chat.model.QBChatMessage;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.drawable.NinePatchDrawable;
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

public class ChatRow extends RelativeLayout {

    private static final int ID_AVATAR = 1;
    private static final int ID_MESSAGE = 2;
    private static final int ID_DATE = 3;

    /**
     * Read once when the class is first loaded, so the GetSocial configuration must already hold
     * this bitmap before any row is created. Every row shares this same Bitmap object.
     */
    private static final Bitmap DEFAULT_AVATAR = GetSocial.getInstance().getConfiguration().getBitmap("defaultAvatar");

    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());

    private AvatarView avatar;
    private FrameLayout frameLayout;
    private TextView messageTextView;
    private TextView dateView;

    /**
     * isMine remembers the side last applied. isMineWasCalled tells a fresh row apart from one
     * already set to the other user's side, since both start with isMine false.
     */
    private boolean isMine;
    private boolean isMineWasCalled;

    @SuppressWarnings("deprecation")
    public ChatRow(Context context) {
        super(context);

        // These are AbsListView params because the row is meant to be a list item: full width,
        // with the height taken from its content.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        // avatar
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(scaler.scale(36), scaler.scale(36));
        lParams.setMargins(scaler.scale(10), 0, 0, 0);
        // Keeps the avatar's bottom edge level with the bottom of the view that has the message
        // id.
        lParams.addRule(RelativeLayout.ALIGN_BOTTOM, ID_MESSAGE);

        avatar = new AvatarView(context);
        avatar.setId(ID_AVATAR);
        avatar.setLayoutParams(lParams);
        avatar.setRoundSquare(true);
        addView(avatar);

        frameLayout = new FrameLayout(getContext());
        frameLayout.setId(ID_MESSAGE);
        // The frame starts with the avatar's params object. Each isMine branch replaces them with
        // fresh params of its own.
        frameLayout.setLayoutParams(lParams);
        addView(frameLayout);

        // message
        lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(5));
        lParams.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);

        messageTextView = new TextView(context);
        Utilities.setTextStyle(messageTextView, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
        messageTextView.setId(ID_MESSAGE);
        messageTextView.setLayoutParams(lParams);
        frameLayout.addView(messageTextView);

        // date
        dateView = new TextView(context);
        Utilities.setTextStyle(dateView, GetSocial.getInstance().getConfiguration().getTextStyle("timestamp"));
        dateView.setId(ID_DATE);
        dateView.setPadding(scaler.scale(1), scaler.scale(1), scaler.scale(1), scaler.scale(1));
        // The date view is added with no layout rules and is positioned only when isMine runs, so
        // isMine must be called before the row is shown.
        addView(dateView);
    }

    @SuppressWarnings("deprecation")
    public void isMine(boolean mine) {
        RelativeLayout.LayoutParams lParams;
        // Layout work runs only on the first call or when the side changes. For example, calls of
        // true, true, false apply the mine layout, skip the second call, and then apply the other
        // user's layout.
        if (!isMineWasCalled && mine || !isMine && mine) {
            setGravity(Gravity.RIGHT);

            // bg
            NinePatchDrawable npd = NinePatchDrawable.createFromAsset(getResources(), "myChatNormal");
            CompatibilityManager.viewSetBackground(messageTextView, npd);
            // The nine-patch's own content paddings, scaled, keep the text inside the drawn area
            // of the bubble.
            messageTextView.setPadding(scaler.scale(npd.paddings.left),
                    scaler.scale(npd.paddings.top),
                    scaler.scale(npd.paddings.right),
                    scaler.scale(npd.paddings.bottom));

            // text
            Utilities.setTextStyle(messageTextView, GetSocial.getInstance().getConfiguration().getTextStyle("myChatNormal"));

            // ava
            avatar.setVisibility(GONE);
            // Because the bitmap is cleared here, a row that is switched back to the other user's
            // side shows no picture until setAvatar is called again.
            avatar.setBitmap(null);

            // frameLayout
            lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(scaler.scale(8), scaler.scale(4), scaler.scale(8), 0);
            // For the local user's messages, the bubble hugs the right edge and the date sits
            // under it with the right edges lined up.
            lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            frameLayout.setLayoutParams(lParams);

            // dateView
            lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(scaler.scale(12), scaler.scale(2), scaler.scale(12), scaler.scale(4));
            lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lParams.addRule(RelativeLayout.BELOW, ID_MESSAGE);
            lParams.addRule(RelativeLayout.ALIGN_RIGHT, ID_MESSAGE);
            dateView.setLayoutParams(lParams);
        } else if (!isMineWasCalled && !mine || isMine && !mine) {
            // The other branch only makes the avatar visible again and never sets its bitmap.
            setGravity(Gravity.LEFT);

            // bg
            NinePatchDrawable npd = NinePatchDrawable.createFromAsset(getResources(), "theirChatNormal");
            CompatibilityManager.viewSetBackground(messageTextView, npd);
            messageTextView.setPadding(scaler.scale(npd.paddings.left),
                    scaler.scale(npd.paddings.top),
                    scaler.scale(npd.paddings.right),
                    scaler.scale(npd.paddings.bottom));

            // text
            Utilities.setTextStyle(messageTextView, GetSocial.getInstance().getConfiguration().getTextStyle("theirChatNormal"));

            // ava
            avatar.setVisibility(VISIBLE);

            // frameLayout
            lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(scaler.scale(8), scaler.scale(4), scaler.scale(8), 0);
            // For other users' messages, the bubble sits to the right of the avatar and the date
            // sits below it with the left edges lined up.
            lParams.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
            frameLayout.setLayoutParams(lParams);

            // dateView
            lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(scaler.scale(12), scaler.scale(2), scaler.scale(12), scaler.scale(4));
            lParams.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
            lParams.addRule(RelativeLayout.BELOW, ID_MESSAGE);
            lParams.addRule(RelativeLayout.ALIGN_LEFT, ID_MESSAGE);
            dateView.setLayoutParams(lParams);
        }

        // The flags are updated and a layout pass is requested even when neither branch ran.
        isMineWasCalled = true;
        isMine = mine;
        this.requestLayout();
    }

    public void setAvatar(String url) {
        // The default is shown at once, so a reused row does not keep the previous user's picture
        // while the new one loads.
        avatar.setBitmap(DEFAULT_AVATAR);

        // The requested size is the avatar's current width and height, which are zero if the view
        // has not been laid out yet.
        GetImage operation = new GetImage(url, avatar.getWidth(), avatar.getHeight());
        final OperationObserver observer = new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase op) {
                // The tag holds the observer from the latest setAvatar call. A result from an
                // earlier call on a reused row no longer matches the tag and is dropped.
                if (avatar.getTag() == this) {
                    avatar.setBitmap(((GetImage) op).bitmap);
                }
            }

            // On failure the default avatar stays in place.
            @Override
            protected void onFailure(OperationBase op) {
            }
        };
        operation.setObserver(observer);

        // The tag is set before the operation is sent, so the check in onSuccess already sees this
        // observer.
        avatar.setTag(observer);
        OperationHandler.getInstance().sendOperation(operation);
    }

    public void setMessage(QBChatMessage chatMessage) {
        // The text view is made visible again before the body is set.
        messageTextView.setVisibility(VISIBLE);
        this.setText(chatMessage.getBody());
    }

    public void setDate(String name, long date) {
        // Day numbers come from integer division of epoch millis by a day's length, so the day
        // changes at UTC midnight, not at local midnight. For example, now at 2.5 days and the
        // date at 1.9 days gives 2 - 1 = 1, which is the yesterday case. A future date gives a
        // negative count and falls through to the full date format.
        long days = System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS - date / DateUtils.DAY_IN_MILLIS;
        String dateStr;

        if (days == 0) {
            dateStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(date));
        } else if (days == 1) {
            // The pattern already ends in a comma and a space, and another space is added before
            // the localised yesterday word.
            dateStr = new SimpleDateFormat("HH:mm, ", Locale.getDefault()).format(new Date(date)) + " " + Localisation.getStrings().ChatViewTimestampYesterday;
        } else {
            dateStr = new SimpleDateFormat("HH:mm, d LLL", Locale.getDefault()).format(new Date(date));
        }

        // With a name, the line reads the name, then a comma, then the time text.
        if (name == null) {
            this.dateView.setText(dateStr);
        } else {
            this.dateView.setText(name + ", " + dateStr);
        }
    }

    private void setText(String text) {
        this.messageTextView.setText(text);
    }

}
