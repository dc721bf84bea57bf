/*
 * A list adapter that shows a fixed array of strings as single-line rows of text on white. Rows
 * are built once and then recycled: when the list hands back an old view, only its text is
 * replaced, so styling set at creation stays.
 */
package im.getsocial.sdk.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;

public class SimpleStringAdapter extends BaseAdapter {
    private Utilities.Scaler scaler;
    private String[] strings;

    public SimpleStringAdapter(Context context, String[] strings) {
        scaler = new Utilities.Scaler(context);
        this.strings = strings;
    }

    @Override
    public int getCount() {
        return strings.length;
    }

    @Override
    public String getItem(int position) {
        return strings[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView elem;
        if (convertView == null) {
            // Row height 48 and left padding 8 go through the Scaler built from the adapter's
            // context. The text style is the "content" style from the GetSocial configuration at
            // the time the row is created.
            AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaler.scale(48.0F));
            elem = new TextView(parent.getContext());
            elem.setLayoutParams(itemLayoutParams);
            elem.setPadding(scaler.scale(8.0F), 0, 0, 0);
            elem.setBackgroundColor(Color.WHITE);
            elem.setGravity(Gravity.CENTER_VERTICAL);
            Utilities.setTextStyle(elem, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
        } else {
            elem = (TextView) convertView;
        }
        elem.setText(getItem(position));
        return elem;
    }
}
