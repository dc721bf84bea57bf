/*
 * Shows a list with one row per invite plugin that PluginManager returns for InvitePlugin, and
 * sends a default invite through the plugin the user taps. The plugin list is loaded once in the
 * constructor and shared by the adapter and the click handler, which both index it by list
 * position.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.InviteRow;
import im.getsocial.sdk.plugins.InvitePlugin;
import im.getsocial.sdk.plugins.PluginManager;
import im.getsocial.sdk.plugins.utils.InvitePluginUtils;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.strings.Localisation;

import java.util.List;

@SuppressLint("ViewConstructor")
public class SmartInvite extends ContentView {
    private List<InvitePlugin> invitePlugins;
    private Configuration configuration;

    /**
     * Reads invitePlugins directly, so the row count follows that list and item ids are simply
     * positions.
     */
    private class InviteListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return invitePlugins.size();
        }

        @Override
        public Object getItem(int position) {
            return invitePlugins.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InvitePlugin invitePlugin = invitePlugins.get(position);
            // A recycled row is reused by casting convertView; the cast holds because this adapter
            // only ever creates InviteRow views.
            InviteRow inviteRow = convertView == null ? new InviteRow(parent.getContext()) : (InviteRow) convertView;
            inviteRow.setTitle(invitePlugin.getTitle());
            // Rows alternate colour by position: positions 0, 2 and 4 use listItemOdd, and
            // positions 1, 3 and 5 use listItemEven.
            inviteRow.setBackgroundColor(position % 2 == 0 ? configuration.getColor("listItemOdd")
                    : configuration.getColor("listItemEven"));
            inviteRow.setImageUrl(invitePlugin.getImageUrl());
            return inviteRow;
        }
    }

    public SmartInvite(final Context context, final PluginUtils.Source source) {
        super(context);
        configuration = GetSocial.getInstance().getConfiguration();
        setTitle(Localisation.getStrings().InviteFriends);
        invitePlugins = PluginManager.getInstance().getPluginsForType(getContext(), InvitePlugin.class);
        ListView inviteListView = new ListView(getContext());
        inviteListView.setAdapter(new InviteListAdapter());
        // A divider height of 0 leaves row separation to the alternating background colours.
        inviteListView.setDividerHeight(0);
        inviteListView.setCacheColorHint(Color.TRANSPARENT);
        inviteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Loading is shown, then cleared after a fixed 3000 ms by postDelayed, whether or
                // not the invite has finished. The observer built for the tapped plugin and source
                // receives the result.
                setLoading(true);
                InvitePlugin invitePlugin = invitePlugins.get(position);
                PluginManager.getInstance().sendDefaultInvite(context, invitePlugin, InvitePluginUtils.createInviteFriendsObserverForProvider(invitePlugin, source));
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                    }
                }, 3000);
            }
        });
        addView(inviteListView);
    }
}
