/*
 * Feeds a ListView with one UserRow per entity in a users collection that it reads live, so the
 * owning view fills that collection and then calls notifyDataSetChanged. Optional selected and
 * disabled collections, set after construction, switch rows from a follow-toggle mode to a
 * check-state mode. getView chooses the mode for each row and re-applies every visual property,
 * because recycled rows keep whatever the previous user left on them.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.components.UserRow;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

public class UserAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept by reference: getCount and getView read whatever the owner has put in this collection
     * at the moment they run.
     */
    private ResourceFactory<Entity> users;
    /**
     * Null by default; once set, rows show checked, unchecked or disabled state instead of being
     * bound to their entity.
     */
    private ResourceFactory<Entity> selected;
    private ResourceFactory<Entity> disabled;
    /**
     * Defaults to true, so outside selection mode each row is given its entity unless the owner
     * turns this off.
     */
    private boolean enableToggleFollow = true;
    
    public UserAdapter(Context context, ResourceFactory<Entity> users) {
        this.context = context;
        this.users = users;
    }
    
    public void setEnableToggleFollow(boolean enableToggleFollow) {
        this.enableToggleFollow = enableToggleFollow;
    }
    
    public void setSelected(ResourceFactory<Entity> selected) {
        this.selected = selected;
    }
    
    public void setDisabled(ResourceFactory<Entity> disabled) {
        this.disabled = disabled;
    }
    
    public int getCount() {
        return users.size();
    }
    
    public Entity getItem(int position) {
        return users.get(position);
    }
    
    public long getItemId(int position) {
        return 0;
    }
    
    public boolean isEmpty() {
        return false;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        Entity user = getItem(position);
        
        // The cast holds because this adapter is the only source of recycled views for its list.
        UserRow userRow = (UserRow)convertView;
        
        if (userRow == null) {
            userRow = new UserRow(context);
            // AbsListView layout params are used because a ListView attaches the row; it fills the
            // width and takes its height from its content.
            userRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        
        // Note that we have to do this in the method as the rows can be reused for
        // the appearance of the view to match the element that is on it
        userRow.setBackgroundColor(position % 2 == 0 ? GetSocial.getInstance().getConfiguration().getColor("listItemOdd") : GetSocial.getInstance().getConfiguration().getColor("listItemEven"));
        userRow.setTag(user.getEntityBasic().getDisplayName());
        userRow.setAvatar(user.getEntityBasic().getAvatar());
        
        // If a selection list is set, the row only shows its checked state
        // and the selection is controlled by the ListView
        if (selected != null) {
            // A user that is both selected and disabled shows as checked, because the selected
            // test runs first.
            if (selected.has(user)) {
                userRow.setChecked();
            } else if (disabled != null && disabled.has(user)) {
                userRow.setDisabled();
            } else {
                userRow.setUnChecked();
            }
            userRow.setEntity(null);
        } else {
            if (enableToggleFollow) {
                userRow.setEntity(user);
            } else {
                userRow.setEntity(null);
            }
        }
        
        return userRow;
    }
}
