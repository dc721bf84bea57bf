/*
 * Shows a comment count as a link-styled number, followed by a fixed-width gap and a
 * content-styled label whose wording depends on the count.
 */
package im.getsocial.sdk.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.strings.Localisation;

@SuppressLint("ViewConstructor")
public class Comments extends LinearLayout {

    private TextView commentCount;
    private TextView commentText;

    public Comments(Context context) {
        super(context);

        Utilities.Scaler scaler = new Utilities.Scaler(context);
        // The left padding is smaller than the other sides, so the number sits closer to the row's
        // start.
        setPadding(scaler.scale(4), scaler.scale(8), scaler.scale(8), scaler.scale(8));

        commentCount = new TextView(context);
        Utilities.setTextStyle(commentCount, GetSocial.getInstance().getConfiguration().getTextStyle("link"));
        commentCount.setContentDescription("Comment Count");
        addView(commentCount);

        View separator = new View(context);
        // The gap is a blank view that is 4 scaled units wide and as tall as the row.
        separator.setLayoutParams(new ViewGroup.LayoutParams(scaler.scale(4), ViewGroup.LayoutParams.MATCH_PARENT));
        addView(separator);

        commentText = new TextView(context);
        Utilities.setTextStyle(commentText, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
        commentText.setContentDescription("Comment Output");
        addView(commentText);
    }

    public void setCommentsCount(int count) {
        commentCount.setText(Integer.toString(count));
        // Only a count of exactly 1 uses the singular label. Both 0 and larger counts use the
        // plural label.
        commentText.setText(count == 1 ? Localisation.getStrings().ViewCommentLink : Localisation.getStrings().ViewCommentsLink);
    }

}
