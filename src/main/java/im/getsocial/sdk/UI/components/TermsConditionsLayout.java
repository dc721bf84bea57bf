/*
 * A full-width text view, grey on white, pinned to the bottom and centered, that opens a fixed
 * terms web page when tapped. The click handler sends an ACTION_VIEW intent for that page from the
 * view's own context and then puts the same address into a JSON object.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsConditionsLayout extends TextView{
    SpannableStringBuilder termsSpan;
    StyleSpan     bss;
    public TermsConditionsLayout(Context context) {
        super(context);
        RelativeLayout.LayoutParams termParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the view to the bottom edge, which only takes effect inside a RelativeLayout
        // parent.
        termParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams(termParams);
        setText(termsSpan);
        setTextColor(0xFF555555);
        setBackgroundColor(0xFFFFFFFF);
        setGravity(Gravity.CENTER);
        setTextSize(12);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://www.termsportal.example/terms-conditions/"));
                // The page opens before the JSON step, so a failure there cannot stop the
                // navigation.
                getContext().startActivity(intent);
                JSONObject link_properties = new JSONObject();
                try {
                    link_properties.put("domain","http://www.termsportal.example/terms-conditions/");
                }
                catch (JSONException e) {
                    // A JSONException from put is only printed, so the click handler never throws
                    // on it.
                    e.printStackTrace();
                }
            }
        });

    }

}
