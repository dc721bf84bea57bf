/*
 * Shows a scrollable list of users tied to one guid (followers, following or likers), fetched with
 * GetUserList and drawn by UserAdapter over a collection this view owns. Loading starts only once
 * both setGuid and setListType have run, in either order, because each calls refresh and refresh
 * needs both values. Pulling past the end of the list fetches the next page, using the current
 * size as the offset, and appends it. Registering an OnUsersSelectedListener turns taps into
 * selection toggles and adds a save button that passes the selection to the listener; without a
 * listener, a tap triggers the avatar-click intent for that user.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operations.GetUserList;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.strings.Localisation;

public class UserList extends ContentView {
    private OverscrollingListView userListView;
    private GetUserList.UserListType listType;
    private String guid;
    /**
     * Created once and shared by reference with the adapter, so it is cleared and filled in place;
     * replacing it would leave the adapter showing the old collection.
     */
    private ResourceFactory<Entity> users = new ResourceFactory<Entity>(Entity.class);
    /**
     * Created only in setOnUsersSelectedListener, so it stays null until a listener is registered.
     */
    private ResourceFactory<Entity> selected;
    private ResourceFactory<Entity> disabled;
    
    private UserAdapter userAdapter;
    private TextView select;
    private OnUsersSelectedListener onUsersSelectedListener;
    
    public interface OnUsersSelectedListener {
        public void onUsersSelected(ResourceFactory<Entity> selected);
    }
    
    public UserList(Context context) {
        super(context);
        
        Utilities.Scaler scaler = new Utilities.Scaler(context);
        
        userAdapter = new UserAdapter(context, users);
        
        // Height 0 with weight 1 gives the list all the vertical space left over after the save
        // button, once that button is added.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1;
        
        // The footer is built with before set to false, so it acts as "load more" at the end of
        // the list rather than as pull-to-refresh.
        userListView = new OverscrollingListView(context, null, new OverscrollView(context, false));
        userListView.setLayoutParams(layoutParams);
        userListView.setCacheColorHint(Color.TRANSPARENT);
        userListView.setDividerHeight(0);
        userListView.setAdapter(userAdapter);
        addStaticView(userListView);
        
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (onUsersSelectedListener == null) {
                    Entity entity = (Entity)adapterView.getAdapter().getItem(position);
                    GetSocial.getInstance().onUserAvatarClickIntent(entity.getEntityBasic().getGuid());
                } else {
                    // The selected collection is created in the same call that sets the listener,
                    // so it is non-null in this branch. Disabled users are left alone; for others,
                    // one tap adds them and a second tap removes them.
                    final Entity entity = users.get(position);
                    
                    if (disabled == null || !disabled.has(entity)) {
                        if (selected.has(entity)) {
                            selected.remove(entity);
                        } else {
                            selected.add(entity);
                        }
                    }
                    
                    // Makes the visible rows rebind so that their check state matches the updated
                    // selection.
                    userAdapter.notifyDataSetChanged();
                }
            }
        });
        
        // A bar 48 scaled units high; it is built here but only added to the layout by
        // setOnUsersSelectedListener.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaler.scale(48));
        select = new TextView(context);
        Utilities.setTextStyle(select, GetSocial.getInstance().getConfiguration().getTextStyle("callToAction"));
        select.setLayoutParams(layoutParams);
        select.setText(Localisation.getStrings().SaveButton);
        select.setGravity(Gravity.CENTER);
        select.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Hands over the same selected collection this view keeps editing, then returns to
                // the previous view.
                onUsersSelectedListener.onUsersSelected(selected);
                previous();
            }
        });
    }
    
    @Override
    protected String getNameForAnalytics() {
        // List types without a case here fall back to the parent's analytics name.
        switch (listType) {
            case FOLLOWERS:
                return "followerlist";
            case FOLLOWING:
                return "followinglist";
            case LIKERS:
                return "likelist";
            default:
                return super.getNameForAnalytics();
        }
    }
    
    public void setGuid(String guid) {
        this.guid = guid;
        // Has an effect only if a list type has already been set; otherwise refresh does nothing
        // until setListType runs.
        refresh();
    }
    
    public void setEnableToggleFollow(boolean enableToggleFollow) {
        userAdapter.setEnableToggleFollow(enableToggleFollow);
    }
    
    public void setListType(im.getsocial.sdk.operations.GetUserList.UserListType listType, boolean inferTitle) {
        this.listType = listType;
        
        // With inferTitle false, or a type outside the three cases, the title is left as it was.
        if (inferTitle) {
            switch (listType) {
                case FOLLOWERS:
                    setTitle(Localisation.getStrings().Followers);
                    break;
                case FOLLOWING:
                    setTitle(Localisation.getStrings().Following);
                    break;
                case LIKERS:
                    setTitle(Localisation.getStrings().LikesTitle);
                    break;
            }
        }
        
        refresh();
    }
    
    public void setOnUsersSelectedListener(OnUsersSelectedListener onUsersSelectedListener) {
        this.onUsersSelectedListener = onUsersSelectedListener;
        
        // Each call starts a new empty selection and adds the save button to the layout again.
        selected = new ResourceFactory<Entity>(Entity.class);
        
        userAdapter.setSelected(selected);
        userAdapter.notifyDataSetChanged();
        
        addStaticView(select);
    }
    
    public void setUnselectableUsers(ResourceFactory<Entity> users) {
        // Kept by reference; users in it cannot be toggled by taps and are drawn disabled unless
        // they are already selected.
        disabled = users;
        
        userAdapter.setDisabled(disabled);
        userAdapter.notifyDataSetChanged();
    }
    
    private void refresh() {
        if (guid != null && listType != null) {
            setLoading(true);
            
            // Clearing before the request makes the old users disappear at once instead of staying
            // visible while the new list loads.
            users.clear();
            userAdapter.notifyDataSetChanged();
            
            GetUserList getUserListOperation = new GetUserList();
            getUserListOperation.list = listType;
            getUserListOperation.guid = guid;
            getUserListOperation.setObserver(new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    // The list is empty after the clear, so prepending yields just the first page;
                    // if 20 users come back, they fill positions 0 to 19.
                    users.prepend(((GetUserList)operation).users);                
                    userAdapter.notifyDataSetChanged();
                    setLoading(false);
                }
                
                @Override
                protected void onFailure(OperationBase operation) {
                    // On failure only the loading state ends, so the list stays empty.
                    setLoading(false);
                }
            });
            operationHandler.sendOperation(getUserListOperation);
        }
    }
    
    /**
     * Acts as the list's overscroll footer: while the user pulls it switches its prompt text, and
     * on a release past the threshold it replaces the text with a loading indicator and requests
     * the next page.
     */
    private class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener {
        private boolean before;
        private TextView textView;
        private LoadingIndicator progressBar;        
        /**
         * One scaled threshold serves three uses: the pull distance that switches the prompt, the
         * distance that triggers a load, and the height of both the text and the indicator.
         */
        private int point = scale(64);
        
        public OverscrollView(Context context, boolean before) {
            super(context);
            
            this.before = before;
            
            setOrientation(LinearLayout.VERTICAL);
            setGravity(before ? Gravity.BOTTOM : Gravity.TOP);
            
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, point);
            
            textView = new TextView(context);
            Utilities.setTextStyle(textView, GetSocial.getInstance().getConfiguration().getTextStyle("overscroll"));
            textView.setLayoutParams(linearLayoutParams);
            textView.setGravity(Gravity.CENTER);
            addView(textView);
            
            linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, point);
            
            progressBar = new LoadingIndicator(getContext());
            progressBar.setLayoutParams(linearLayoutParams);
            progressBar.setPadding(scale(8), scale(8), scale(8), scale(8));
            progressBar.setVisibility(GONE);
            addView(progressBar);
        }
        
        public void onVisiblePixelsChanged(int visiblePixels) {
            textView.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
            
            // Below the threshold the prompt asks the user to keep pulling; at or above it, it
            // tells them to release.
            if (visiblePixels < point) {
                textView.setText(before ? "Pull down to refresh" : "Pull up to load more");
            } else {
                textView.setText(before ? "Release to refresh" : "Release to load more");
            }
        }
        
        public int onReleasedAt(int visiblePixels, final OverscrollingListView.OnOverscrollActionDoneListener listener) {
            // A release short of the threshold starts nothing and returns 0; a release at or past
            // it starts a load and returns the threshold.
            if (visiblePixels >= point) {
                textView.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                
                GetUserList getUserListOperation = new GetUserList();
                getUserListOperation.list = listType;
                getUserListOperation.guid = guid;
                // The offset is the count already loaded; with 20 users shown, the request starts
                // at 20 and its results are appended after them.
                getUserListOperation.offset = users.size();
                getUserListOperation.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        users.append(((GetUserList)operation).users);                        
                        userAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(GONE);
                        // The listener is called on both success and failure, so the list view can
                        // end the overscroll action either way.
                        listener.onOverscrollActionDone();
                    }
                    
                    @Override
                    protected void onFailure(OperationBase operation) {
                        progressBar.setVisibility(GONE);
                        listener.onOverscrollActionDone();
                    }
                });
                operationHandler.sendOperation(getUserListOperation);
                
                return point;
            } else {
                return 0;
            }
        }
    }
}
