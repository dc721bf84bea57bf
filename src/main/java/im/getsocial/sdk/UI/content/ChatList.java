/*
 * Shows the user's chat conversations in a scrolling list with two placeholder panels, one for no
 * chats and one for lost connectivity. Tapping a row opens that chat, and a long press offers to
 * block it. Whenever connectivity or the adapter's data changes, onNetworkStateChanged recomputes
 * which panel and loading state to show, then refreshButton asks the server for a friends summary.
 * That reply puts either an invite button or a start-chat button under the list. The resume and
 * pause callbacks set the active flag, and the button clicks act only while it is true.
 */
package im.getsocial.sdk.UI.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.AssetButton;
import im.getsocial.sdk.UI.components.EmptyView;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.chat.ChatAdapter;
import im.getsocial.sdk.chat.ChatInterface;
import im.getsocial.sdk.chat.Dialog;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetFriendsOnProviderSummary;
import im.getsocial.sdk.operations.GetGuid;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.resources.Friend;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.SimpleStringAdapter;

public class ChatList extends ContentView
{
	/**
	 * Shared chat interface; the long-press menu uses it to block a conversation.
	 */
	private ChatInterface chatInterface = ChatInterface.getInstance();
	
	/**
	 * One adapter instance feeds the list; its isUp and isEmpty flags drive the placeholder and
	 * loading logic in onNetworkStateChanged.
	 */
	private ChatAdapter chatAdapter = new ChatAdapter();
	/**
	 * Kept in a field so that onDestroy can unregister the same observer instance it registered.
	 */
	private DataSetObserver dataSetObserver;
	
	/**
	 * Field initialisers run after super(context), so getContext() already returns the context
	 * passed to the constructor here.
	 */
	private Utilities.Scaler scaler = new Utilities.Scaler(getContext());
	private FrameLayout frameLayout;
	private EmptyView noChatsView;
	private EmptyView noConnectionView;
	/**
	 * Holds the list at index 0 and, once the summary reply arrives, a divider at index 1 and a
	 * button at index 2; removeButton relies on that order.
	 */
	private LinearLayout linearLayout;
	private OverscrollingListView listView;
	
	/**
	 * True only between onResume and onPause; the button click handlers check it before
	 * navigating.
	 */
	private boolean active;
	
	public ChatList(Context context)
	{
		super(context);
		
		setTitle(Localisation.getStrings().ChatListTitle);
		
		// Zero height with weight 1 makes the frame take whatever vertical space is left in the
		// static area.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
		frameLayout = new FrameLayout(getContext());
		frameLayout.setLayoutParams(linearLayoutParams);
		addStaticView(frameLayout);
		
		noChatsView = new EmptyView(getContext());
		noChatsView.setEmptyImage("placeholderChat");
		noChatsView.setEmptyTitle(Localisation.getStrings().ChatListPlaceholderTitle);
		noChatsView.setEmptyText(Localisation.getStrings().ChatListPlaceholderMessage);
		noChatsView.setVisibility(View.GONE);
		frameLayout.addView(noChatsView);
		
		noConnectionView = new EmptyView(getContext());
		noConnectionView.setEmptyImage("placeholderNetwork");
		noConnectionView.setEmptyTitle(Localisation.getStrings().ConnectionLostTitle);
		noConnectionView.setEmptyText(Localisation.getStrings().ConnectionLostMessage);
		noConnectionView.setVisibility(View.GONE);
		frameLayout.addView(noConnectionView);
		
		// Added to the frame after both placeholders, so it is laid on top of them; the
		// placeholders only show when there is nothing in the list to cover them.
		linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		frameLayout.addView(linearLayout);
		
		listView = new OverscrollingListView(getContext(), null, null);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		listView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
		listView.setDividerHeight(0);
		listView.setAdapter(chatAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				next(Chat.getInstanceForDialog(getContext(), chatAdapter.getItem(position)));
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				final String[] items = new String[] {
					Localisation.getStrings().ChatListBlockUser
				};
				// Reads the item at the pressed position now, before the menu is shown, rather
				// than inside the menu click.
				final Dialog dialogToBlock = chatAdapter.getItem(position);
				
				AlertDialog dialog = new AlertDialog.Builder(getContext()).setAdapter(new SimpleStringAdapter(getContext(), items), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// In case the strings are changed
						if(items[which].equals(Localisation.getStrings().ChatListBlockUser))
						{
							// Uses the chat taken when the long press happened: the list may
							// have been reordered since.
							chatInterface.blockDialog(dialogToBlock);
						}
					}
				}).create();
				
				dialog.show();
				
				return true;
			}
		});
		linearLayout.addView(listView);
		
		// Every adapter change re-runs the whole state update, which also sends a new summary
		// request through refreshButton.
		chatAdapter.registerDataSetObserver(dataSetObserver = new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				// Posted through a view rather than run inline, so the update happens in the
				// view's message queue instead of inside the adapter's notification call.
				noChatsView.post(new Runnable()
				{
					public void run()
					{
						onNetworkStateChanged(OperationHandler.connectivity);
					}
				});
			}
		});
		// Sets the first state from the connectivity flag current at construction, before any
		// adapter change arrives.
		onNetworkStateChanged(OperationHandler.connectivity);
	}
	

	
	@Override
	public void onResume()
	{
		active = true;
	}
	
	@Override
	public void onPause()
	{
		active = false;
	}



	@Override
	public void onNetworkStateChanged(final boolean connected)
	{
		// All visibility changes are posted through the controller as one runnable, so the four
		// updates below are applied together.
		GetSocial.getController().post(new Runnable()
		{
			public void run()
			{
				// Example: connected with the adapter not yet up shows loading; connected, up and
				// empty shows the no-chats panel; disconnected hides loading and both list-state
				// checks, and shows only the no-connection panel.
				setLoading(connected && !chatAdapter.isUp());
				refreshButton(connected);
				noConnectionView.setVisibility(connected ? View.GONE : View.VISIBLE);
				noChatsView.setVisibility(connected && chatAdapter.isUp() && chatAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
	}



	/**
	 * When connected, sends a friends summary request for a hard-coded provider and rebuilds the
	 * bottom divider and button from the reply; when disconnected or on failure, it only removes
	 * any existing pair.
	 */
	private void refreshButton(boolean connected)
	{
		if(connected)
		{
			final GetFriendsOnProviderSummary getFriendsOnProviderSummary = new GetFriendsOnProviderSummary();
			getFriendsOnProviderSummary.provider = "facebook";
			getFriendsOnProviderSummary.setObserver(new OperationObserver(true)
			{
				protected void onSuccess(OperationBase operation)
				{
					// Drops any pair added by an earlier reply, so repeated refreshes replace the
					// divider and button instead of stacking them.
					removeButton();
					
					LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GetSocial.getInstance().getConfiguration().getDimension("divider", scaler));
					
					View divider = new View(getContext());
					divider.setLayoutParams(linearLayoutParams);
					divider.setBackgroundColor(GetSocial.getInstance().getConfiguration().getColor("divider"));
					linearLayout.addView(divider);
					
					AssetButton button;
					
					// A summary of 0 gets an invite button that opens SmartInvite; any other value
					// gets a start-chat button that opens a friend picker.
					if((((GetFriendsOnProviderSummary)operation).summary == 0))
					{
						button = createButton(Localisation.getStrings().InviteFriends, "inviteFriendsButtonNormal", "inviteFriendsButtonPressed");
						
						button.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								if(active)
								{
									next(new SmartInvite(getContext(), PluginUtils.Source.Menu));
								}
							}
						});
					}
					else
					{
						button = createButton(Localisation.getStrings().ProfileSendChatMessageButton, "startChatButtonNormal", "startChatButtonPressed");
						
						button.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								if(active)
								{
									// The picker is given the same provider string that the
									// summary was requested for.
									FriendList friendList = new FriendList(getContext(), "facebook");
									
									friendList.setOnFriendSelectedListener(new FriendList.OnFriendSelectedListener()
									{
										public void onFriendSelected(Friend friend)
										{
											GetGuid getGuid = new GetGuid();
											getGuid.provider = friend.getProvider();
											getGuid.id = friend.getUserProviderId();
											getGuid.setObserver(new OperationObserver(true)
											{
												protected void onSuccess(OperationBase operation)
												{
													String guid = ((GetGuid)operation).guid;
													
													// A found guid opens the chat for that user; a null
													// guid opens a chat built from a null dialog. A
													// failed lookup does nothing.
													if(guid != null)
													{
														next(Chat.getInstanceForGuid(getContext(), guid));
													}
													else
													{
														next(Chat.getInstanceForDialog(getContext(), null));
													}
												}
												
												protected void onFailure(OperationBase operation)
												{
												}
											});
											OperationHandler.getInstance().sendOperation(getGuid);
										}
									});
									
									next(friendList);
								}
							}
						});
					}
					
					linearLayout.addView(button);
					
					// Bottom padding equals the 68-unit button height from createButton, so the
					// placeholders stay centred above the button.
					noChatsView.setPadding(0, 0, 0, scaler.scale(68));
					noConnectionView.setPadding(0, 0, 0, scaler.scale(68));
				}
				
				protected void onFailure(OperationBase operation)
				{
					removeButton();
				}
			});
			OperationHandler.getInstance().sendOperation(getFriendsOnProviderSummary);
		}
		else
		{
			removeButton();
		}
	}

	
	/**
	 * Builds a full-width bottom button 68 scaled units tall, with the configured "float" colour
	 * and call-to-action text style. Normal and pressed are asset names passed to AssetButton.
	 */
	private AssetButton createButton(String text, String normal, String pressed)
	{
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaler.scale(68));
		
		AssetButton assetButton = new AssetButton(getContext(), normal, pressed);
		assetButton.setLayoutParams(linearLayoutParams);
		assetButton.setPadding(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));
		assetButton.setBackgroundColor(GetSocial.getInstance().getConfiguration().getColor("float"));
		assetButton.setTextStyle(GetSocial.getInstance().getConfiguration().getTextStyle("callToAction"));
		assetButton.setTextYOffsets(
			GetSocial.getInstance().getConfiguration().getDimension("callToActionTextYOffsetNormal", scaler),
			GetSocial.getInstance().getConfiguration().getDimension("callToActionTextYOffsetPressed", scaler)
		);
		assetButton.setText(text);
		
		return assetButton;
	}
	
	
	/**
	 * Runs only when more than the list is present. Removing index 1 takes out the divider, and
	 * the button then shifts down into index 1, so the second call removes it.
	 */
	private void removeButton()
	{
		if(linearLayout.getChildCount() > 1)
		{
			linearLayout.removeViewAt(1); // The divider
			linearLayout.removeViewAt(1); // The button
		}
	}

	
	/**
	 * Detaches the observer so later adapter changes no longer post updates to this view.
	 */
	@Override
	public void onDestroy()
	{
		chatAdapter.unregisterDataSetObserver(dataSetObserver);
	}
}
