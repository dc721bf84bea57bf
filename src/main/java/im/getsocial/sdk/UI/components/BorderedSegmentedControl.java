/*
 * Builds a two-tab switcher: left and right tabs split the width equally, each with a centered
 * header and a badge in its top-right corner that stays hidden until a positive count is set.
 * Clicking a tab recolors both tab backgrounds and headers from the configuration and shows only
 * the content view attached to that tab. The constructor ends by selecting the left tab, and
 * setContentView1 and setContentView2 only store their views, so their visibility is set on the
 * next click.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.drawable.NinePatchDrawable;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.util.CompatibilityManager;

public class BorderedSegmentedControl extends LinearLayout implements View.OnClickListener {

    /**
     * onClick compares the clicked view's id against TAB1_ID and TAB2_ID to choose the selected
     * tab.
     */
    public static final int TAB1_ID = 100;
    public static final int TAB2_ID = 200;
    public static final int COUNT1_ID = 300;
    public static final int COUNT2_ID = 400;

    private View contentView1;
    private View contentView2;

    private RelativeLayout tab1;
    private TextView header1;

    private FrameLayout count1container;
    private MultiTextView count1;

    private RelativeLayout tab2;
    private TextView header2;

    private FrameLayout count2container;
    private MultiTextView count2;

    private Configuration configuration = GetSocial.getInstance().getConfiguration();
    
    /**
     * Field initializers run after the super constructor, so getContext already returns the
     * context here.
     */
    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());
    /**
     * One drawable per tab is kept so that selection changes can recolor it in place; the same
     * instance is set again as the background after each color change.
     */
    private GradientDrawable LEFT_DRAWABLE = new GradientDrawable();
    private GradientDrawable RIGHT_DRAWABLE = new GradientDrawable();

    public BorderedSegmentedControl(final Context context) {
        super(context);

        setPadding(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));
        setOrientation(HORIZONTAL);

        // GradientDrawable takes radii as x,y pairs for top-left, top-right, bottom-right and
        // bottom-left, so the left tab rounds only its outer left corners and the right tab only
        // its outer right corners.
        LEFT_DRAWABLE.setCornerRadii(new float[]{configuration.getDimension("segmentedControlBorderRadius", scaler), configuration.getDimension("segmentedControlBorderRadius", scaler), 0, 0, 0, 0, configuration.getDimension("segmentedControlBorderRadius", scaler), configuration.getDimension("segmentedControlBorderRadius", scaler)});
        RIGHT_DRAWABLE.setCornerRadii(new float[]{0, 0, configuration.getDimension("segmentedControlBorderRadius", scaler), configuration.getDimension("segmentedControlBorderRadius", scaler), configuration.getDimension("segmentedControlBorderRadius", scaler), configuration.getDimension("segmentedControlBorderRadius", scaler), 0, 0});
        LEFT_DRAWABLE.setStroke(configuration.getDimension("segmentedControlBorderSize", scaler), configuration.getColor("segmentedControlBorderColor"));
        RIGHT_DRAWABLE.setStroke(configuration.getDimension("segmentedControlBorderSize", scaler), configuration.getColor("segmentedControlBorderColor"));


        /* LEFT */
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, scaler.scale(34), 1);
        // Weight 1 with zero width makes both tabs share the free width equally, and the height is
        // 34 scaled units.
        tab1 = new RelativeLayout(getContext());
        tab1.setId(TAB1_ID);
        CompatibilityManager.viewSetBackground(tab1, LEFT_DRAWABLE);
        tab1.setLayoutParams(params);
        tab1.setOnClickListener(this);
        addView(tab1);

        RelativeLayout.LayoutParams relativeParams;
        relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        header1 = new TextView(getContext());
        Utilities.setTextStyle(header1, GetSocial.getInstance().getConfiguration().getTextStyle("segmentNormal"));
        header1.setGravity(Gravity.CENTER);
        tab1.addView(header1, relativeParams);

        relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The badge sits in the tab's top-right corner, 3 scaled units in from the top and right
        // edges.
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeParams.setMargins(0, scaler.scale(3), scaler.scale(3), 0);
        NinePatchDrawable npd = NinePatchDrawable.createFromAsset(getResources(), "badge");

        count1container = new FrameLayout(context);
        count1container.setLayoutParams(relativeParams);
        count1container.setBackgroundDrawable(npd);
        // The badge image's own paddings, scaled, keep the count inside the badge's content area;
        // when npd is null this step is skipped and no padding is set.
        if (npd != null)
            count1container.setPadding(scaler.scale(npd.paddings.left), scaler.scale(npd.paddings.top), scaler.scale(npd.paddings.right), scaler.scale(npd.paddings.bottom));
        // Hidden until setCount1 is given a count above zero.
        count1container.setVisibility(View.GONE);

        tab1.addView(count1container);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        count1 = new MultiTextView(getContext());
        count1.setId(COUNT1_ID);
        count1.setLayoutParams(frameParams);
        count1container.addView(count1);


        /* DIVIDER */
        params = new LinearLayout.LayoutParams(scaler.scale(2), scaler.scale(34));
        // The 2-unit divider takes a -1 margin on each side, so it overlaps each tab by 1 unit and
        // adds no net width to the row: 2 - 1 - 1 = 0.
        params.leftMargin = - scaler.scale(1);
        params.rightMargin = - scaler.scale(1);
        View divider = new View(context);
        divider.setLayoutParams(params);
        // The divider uses the selected color from the configuration, whichever tab is active.
        divider.setBackgroundColor(configuration.getColor("segmentSelected"));
        addView(divider);


        /* RIGHT */
        params = new LinearLayout.LayoutParams(0, scaler.scale(34), 1);
        tab2 = new RelativeLayout(getContext());
        tab2.setId(TAB2_ID);
        CompatibilityManager.viewSetBackground(tab2, RIGHT_DRAWABLE);
        tab2.setLayoutParams(params);
        tab2.setOnClickListener(this);
        addView(tab2);

        relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        header2 = new TextView(getContext());
        Utilities.setTextStyle(header2, GetSocial.getInstance().getConfiguration().getTextStyle("segmentNormal"));
        header2.setGravity(Gravity.CENTER);
        tab2.addView(header2, relativeParams);

        relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeParams.setMargins(0, scaler.scale(3), scaler.scale(3), 0);
        npd = NinePatchDrawable.createFromAsset(getResources(), "badge");

        count2container = new FrameLayout(context);
        count2container.setLayoutParams(relativeParams);
        count2container.setBackgroundDrawable(npd);
        if (npd != null)
            count2container.setPadding(scaler.scale(npd.paddings.left), scaler.scale(npd.paddings.top), scaler.scale(npd.paddings.right), scaler.scale(npd.paddings.bottom));
        count2container.setVisibility(View.GONE);

        tab2.addView(count2container);

        frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        count2 = new MultiTextView(getContext());
        count2.setId(COUNT2_ID);
        count2.setLayoutParams(frameParams);
        count2container.addView(count2);

        // Selects the left tab as the initial state; both tabs must be built first because onClick
        // recolors each of them.
        onClick(tab1);
    }

    public void setHeader1(String header) {
        header1.setText(header);
    }

    public void setHeader2(String header) {
        header2.setText(header);
    }

    public void setCount1(final int count) {
    	setCount(count1container, count1, count);
    }
    
    public void setCount2(final int count) {
    	setCount(count2container, count2, count);
    }
    
    /**
     * View.post queues the update to run on the UI thread, so the count setters may be called from
     * other threads.
     */
    private void setCount(final FrameLayout container, final MultiTextView textView, final int count) {
    	textView.post(new Runnable(){
            public void run(){
            	 if (count > 0) {
                     textView.clear();
                     // Counts above 99 are shown as 99, so the badge holds at most two digits;
                     // zero or a negative count hides it.
                     textView.addText(count > 99 ? "99" : Integer.toString(count), GetSocial.getInstance().getConfiguration().getTextStyle("badge"));
                     container.setVisibility(View.VISIBLE);
                 } else
                     container.setVisibility(View.GONE);
            }
    	});
    }

    public void onClick(View view) {
        // Each tab is enabled only when its id matches the clicked view's, so a view with any
        // other id deselects both.
        setTab1Enabled(view.getId() == TAB1_ID);
        setTab2Enabled(view.getId() == TAB2_ID);

        // Only the content view paired with the clicked tab stays visible; the other is set to
        // GONE so it takes no space.
        if (contentView1 != null) {
            contentView1.setVisibility(view.getId() == TAB1_ID ? View.VISIBLE : View.GONE);
        }

        if (contentView2 != null) {
            contentView2.setVisibility(view.getId() == TAB2_ID ? View.VISIBLE : View.GONE);
        }
    }

    private void setTab1Enabled(boolean isEnabled) {
        // Recolors the shared left drawable and sets it again so the tab shows the new color, and
        // the header takes its color from the matching text style.
        LEFT_DRAWABLE.setColor(isEnabled ? configuration.getColor("segmentSelected") : configuration.getColor("segmentNormal"));
        CompatibilityManager.viewSetBackground(tab1, LEFT_DRAWABLE);
        header1.setTextColor(GetSocial.getInstance().getConfiguration().getTextStyle(isEnabled ? "segmentSelected" : "segmentNormal").getTextColor());
    }

    private void setTab2Enabled(boolean isEnabled) {
        RIGHT_DRAWABLE.setColor(isEnabled ? configuration.getColor("segmentSelected") : configuration.getColor("segmentNormal"));
        CompatibilityManager.viewSetBackground(tab2, RIGHT_DRAWABLE);
        header2.setTextColor(GetSocial.getInstance().getConfiguration().getTextStyle(isEnabled ? "segmentSelected" : "segmentNormal").getTextColor());
    }

    public void setContentView1(View contentView) {
        this.contentView1 = contentView;
    }

    public void setContentView2(View contentView) {
        this.contentView2 = contentView;
    }
}
