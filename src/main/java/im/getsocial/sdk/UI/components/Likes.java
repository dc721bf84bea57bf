/*
 * Shows a one-line like summary: the count styled as a link, a 4-unit spacer, then a localised
 * label. setNumberOfLikes updates both texts together and stores the count that getNumberOfLikes
 * returns.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.strings.Localisation;

public class Likes extends LinearLayout {

    private TextView likeCount;
    private TextView likeText;
    private int numberOfLikes;

    public Likes(Context context) {
        super(context);

        Utilities.Scaler scaler = new Utilities.Scaler(context);

        setPadding(0, scaler.scale(8), 0, scaler.scale(8));

        likeCount = new TextView(context);
        Utilities.setTextStyle(likeCount, GetSocial.getInstance().getConfiguration().getTextStyle("link"));
        addView(likeCount);

        View space = new View(context);
        space.setLayoutParams(new ViewGroup.LayoutParams(scaler.scale(4), LayoutParams.MATCH_PARENT));
        addView(space);

        likeText = new TextView(context);
        Utilities.setTextStyle(likeText, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
        addView(likeText);
    }

    public void setNumberOfLikes(int numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
        likeCount.setText(Integer.toString(numberOfLikes));
        // Only exactly 1 uses the singular string. Every other count uses the plural one, so 0 and
        // 2 both get the plural label.
        likeText.setText(numberOfLikes == 1 ? Localisation.getStrings().ViewLikeLink : Localisation.getStrings().ViewLikesLink);
    }

    public int getNumberOfLikes() {
        return numberOfLikes;
    }

}
