/*
 * Shows the messages of one chat dialog in a bottom-stacked list, with an input field for sending.
 * Four factory methods start from a user guid, a room name, an entity or a dialog. Each path ends
 * in handleDialog, sometimes by way of handleEntity, which looks up the dialog by guid. It can
 * also pass through handleNullOrEmptyDialog, which chooses between fetching history and the
 * no-dialog state. The fields dialog and setDialogWasCalled are shared with onNetworkStateChanged,
 * which decides which views are visible. Pulling the list down far enough loads older history, and
 * a long press copies a message.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quickblox.chat.model.QBDialogType;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.EmptyView;
import im.getsocial.sdk.UI.components.Input;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.MultiTextView;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.chat.ChatEngine;
import im.getsocial.sdk.chat.ChatInterface;
import im.getsocial.sdk.chat.Dialog;
import im.getsocial.sdk.chat.DialogAdapter;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetUser;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.SimpleStringAdapter;

@SuppressLint("ViewConstructor")
public class Chat extends ContentView implements AdapterView.OnItemLongClickListener {
    private DialogAdapter dialogAdapter;
    private OverscrollingListView overscrollingListView;
    /**
     * Taken from ChatInterface.getInstance() at construction. It serves every dialog lookup,
     * history fetch and send in this page.
     */
    private ChatInterface chatInterface = ChatInterface.getInstance();
    private Input input;
    private Dialog dialog;
    private MultiTextView emptyView;
    private EmptyView noConnectionView;
    /**
     * setDialogWasCalled becomes true once setDialog has run, even with a null dialog. Until then,
     * onNetworkStateChanged keeps the input hidden and shows loading.
     */
    private boolean hasTitle, setDialogWasCalled;

    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());

    public static Chat getInstanceForGuid(Context context, String guid) {
        final Chat chat = new Chat(context);
        // Stays in the loading state until the user lookup resolves to a dialog or fails.
        chat.setLoading(true);

        GetUser getUser = new GetUser();
        getUser.guid = guid;
        getUser.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                chat.handleEntity(((GetUser) operation).user);

            }

            @Override
            protected void onFailure(OperationBase operation) {
                // A failed user lookup ends in the no-dialog state: a disabled input and an update
                // tooltip.
                chat.handleDialog(null);
            }
        });
        OperationHandler.getInstance().sendOperation(getUser);

        return chat;
    }

    public static Chat getInstanceForRoomName(Context context, String roomName) {
        final Chat chat = new Chat(context);
        chat.setLoading(true);
        chat.chatInterface.getDialogByRoomName(roomName, new ChatInterface.OnDialogListener() {
            @Override
            public void onDialog(final Dialog dialog) {
                // Same split as the other factories. A missing or empty dialog goes through
                // handleNullOrEmptyDialog, so history can be fetched before showing it.
                if ((dialog == null) || (dialog.getMessages().size() == 0)) {
                    chat.handleNullOrEmptyDialog(dialog);
                } else {
                    chat.handleDialog(dialog);
                }
            }
        });

        return chat;
    }

    public static Chat getInstanceForEntity(Context context, Entity entity) {
        final Chat chat = new Chat(context);
        // handleEntity sets loading itself, so this factory does not.
        chat.handleEntity(entity);
        return chat;
    }

    public static Chat getInstanceForDialog(Context context, Dialog dialog) {
        final Chat chat = new Chat(context);
        // Decided synchronously here, because the dialog is already at hand.
        if ((dialog == null) || (dialog.getMessages().size() == 0)) {
            chat.handleNullOrEmptyDialog(dialog);
        } else {
            chat.handleDialog(dialog);
        }

        return chat;
    }


    @Override
    public void onNetworkStateChanged(final boolean connected) {
        // Posted to the controller so the view changes run on the UI thread, whatever thread
        // reported the change.
        GetSocial.getController().post(new Runnable() {
            @Override
            public void run() {
                Chat.this.setLoading(connected && !setDialogWasCalled);
                noConnectionView.setVisibility(!connected ? View.VISIBLE : View.GONE);
                overscrollingListView.setVisibility(connected ? View.VISIBLE : View.GONE);
                input.setVisibility(connected && setDialogWasCalled ? View.VISIBLE : View.GONE);
                // The tooltip shows only while connected, after setDialog, and with no messages.
                // For example, a connected page with an empty dialog shows the list, the input and
                // the tooltip, with loading off.
                emptyView.setVisibility(connected && setDialogWasCalled && ((dialog == null) || (dialog.getMessages().size() == 0)) ? View.VISIBLE : View.GONE);
            }
        });
    }


    /**
     * hasTitle stops handleEntity and setDialog from replacing a title that was already set, for
     * example from the title property or the entity's display name.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        hasTitle = true;
    }

    private void handleEntity(Entity entity) {
        // A title set earlier, from the factory caller or otherwise, is kept. Otherwise the
        // entity's display name is used.
        if (!hasTitle) {
            setTitle(entity.getEntityBasic().getDisplayName());
        }
        setLoading(true);
        chatInterface.getDialogByGuid(entity.getEntityBasic().getGuid(), new ChatInterface.OnDialogListener() {
            @Override
            public void onDialog(final Dialog dialog) {
                if ((dialog == null) || (dialog.getMessages().size() == 0)) {
                    handleNullOrEmptyDialog(dialog);
                } else {
                    handleDialog(dialog);
                }
            }
        });
    }

    private void handleNullOrEmptyDialog(final Dialog dialog) {
        // A missing dialog is treated as having no dialog. So is a private dialog whose
        // recipient's tags lack ChatEngine.versionTag. Any other empty dialog has its history
        // fetched first.
        if ((dialog == null) || ((dialog.getDialogType() == QBDialogType.PRIVATE) && !dialog.getRecipientQuickBloxUser().getTags().contains(ChatEngine.versionTag))) {
            handleDialog(null);
        } else {
            chatInterface.retrieveHistory(dialog, new ChatInterface.OnHistoryListener() {
                @Override
                public void onHistory(int messagesRetrieved) {
                    // History may still be empty after the fetch. In that case a tooltip invites
                    // the first message.
                    if (dialog.getMessages().size() == 0) {
                        showToolTip(Localisation.getStrings().NewChatToolTip);
                    }
                    handleDialog(dialog);
                }
            });
        }
    }

    private void handleDialog(Dialog dialog) {
        setDialog(dialog);
        setLoading(false);
    }

    private void setDialog(Dialog dialog) {
        // Set before the null check, so onNetworkStateChanged treats a null dialog as resolved
        // too.
        setDialogWasCalled = true;
        this.dialog = dialog;
        if (dialog == null) {
            if (!hasTitle) {
                setTitle(Localisation.getStrings().ChatListTitle);
            }
            showToolTip(Localisation.getStrings().ChatMessageUpdateGame);
            // With no dialog, the input is shown but disabled, and no adapter is attached to the
            // list.
            input.setVisibility(View.VISIBLE);
            input.setEnabled(false);
            return;
        }

        // The adapter is kept in a field because onItemLongClick reads message bodies from it.
        overscrollingListView.setAdapter(dialogAdapter = new DialogAdapter(dialog));

        if (!hasTitle) {
            setTitle(dialog.getName());
        }
        input.setVisibility(View.VISIBLE);
    }

    private Chat(Context context) {
        super(context);

        // Zero height with weight 1 lets the container take all space left above the input, which
        // is added after it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(params);
        addStaticView(container);

        // The tooltip box is 213 by 85 scaled units, centred at the bottom of the container, above
        // the input.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                scaler.scale(213),
                scaler.scale(85), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        frameParams.bottomMargin = scaler.scale(10);
        emptyView = new MultiTextView(context);
        emptyView.setLayoutParams(frameParams);
        emptyView.setPadding(scaler.scale(10), 0, scaler.scale(10), scaler.scale(10));
        emptyView.setMaxLines(3);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        emptyView.setBackgroundDrawable(GetSocial.getInstance().getConfiguration().getDrawable("tooltip"));
        container.addView(emptyView);

        noConnectionView = new EmptyView(getContext());
        noConnectionView.setEmptyImage("placeholderNetwork");
        noConnectionView.setEmptyTitle(Localisation.getStrings().ConnectionLostTitle);
        noConnectionView.setEmptyText(Localisation.getStrings().ConnectionLostMessage);
        noConnectionView.setVisibility(View.GONE);
        container.addView(noConnectionView);

        frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The OverscrollView given here is what the list shows when pulled down. Its callbacks
        // drive history loading.
        overscrollingListView = new OverscrollingListView(context, new OverscrollView(context), null);
        overscrollingListView.setLayoutParams(frameParams);
        // Stacking from the bottom keeps the newest messages at the bottom. The normal transcript
        // mode follows new messages only while the list is already scrolled to the end.
        overscrollingListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        overscrollingListView.setStackFromBottom(true);
        overscrollingListView.setDivider(null);
        overscrollingListView.setOnItemLongClickListener(this);

        overscrollingListView.setCacheColorHint(Color.TRANSPARENT);

        container.addView(overscrollingListView);

        // A 16-unit spacer at the top of the list. onReleasedAt adds the same 16 units when
        // restoring the scroll position.
        AbsListView.LayoutParams headerLayoutParams = new AbsListView.LayoutParams(0, scale(16));

        View header = new View(context);
        header.setLayoutParams(headerLayoutParams);
        overscrollingListView.addHeaderView(header);

        input = new Input(getContext(), Localisation.getStrings().ChatInputFieldPlaceholder, new Input.OnSubmitListener() {
            @Override
            public void onSubmit(Input input, String text) {

                // Whitespace-only text, or text typed while there is no dialog, is ignored and
                // left in the field.
                if ((dialog != null) && (text.trim().length() > 0)) {
                    chatInterface.sendMessage(1, text, dialog);
                    input.clear();
                    // The tooltip is hidden after the first message sent while it is showing.
                    if (emptyView.getVisibility() == View.VISIBLE) {
                        hideToolTip();
                    }
                }
            }
        });

        // Hidden until setDialog runs, so nothing can be typed before a dialog is known.
        input.setVisibility(View.GONE);
        input.setContentDescription("Post Text Field");
        input.setKeepKeyBoardOpen(true);
        input.setLimit(1000);
        input.showTopDivider();
        addStaticView(input);

        // Sets the first visibility state from the current connectivity. Because the call is
        // posted, it runs after a synchronous factory such as getInstanceForDialog has already
        // called setDialog.
        onNetworkStateChanged(OperationHandler.connectivity);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        // Offers a single "Copy" action for the pressed row.
        new AlertDialog.Builder(getContext()).setAdapter(new SimpleStringAdapter(getContext(), new String[]{"Copy"}), new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ClipData and the content ClipboardManager need Honeycomb or later. Older devices
                // use the text ClipboardManager instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // position - 2 turns a list position into an adapter index. This is the same
                    // offset that onReleasedAt adds to messagesRetrieved.
                    clipboard.setText(dialogAdapter.getItem(position - 2).getBody());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", dialogAdapter.getItem(position - 2).getBody());
                    clipboard.setPrimaryClip(clip);
                }
            }
        }).create().show();

        // Returning true consumes the long press so no normal click follows it.
        return true;
    }

    @Override
    public void onPause() {
        if (dialog != null) {
            // Leaving the page marks the dialog as read. The listeners are then notified so other
            // views can refresh unread counts.
            dialog.resetUnreadCount();
        }
        chatInterface.notifyOnDataChangedListeners();
    }

    private void showToolTip(String text) {
        // Clears any earlier tooltip text, so only the new message shows.
        emptyView.clear();
        emptyView.addText(text, GetSocial.getInstance().getConfiguration().getTextStyle("content"));
        emptyView.setVisibility(View.VISIBLE);

        // The AnimationSet is built with false so each animation keeps its own interpolator. The
        // alpha fades in linearly over 400 ms, and the scale grows from the centre over 500 ms
        // with an overshoot.
        AnimationSet animationSet = new AnimationSet(false);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 1.f);
        alphaAnimation.setDuration(400);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(alphaAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(0.f, 1.f, 0.f, 1.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new OvershootInterpolator());
        animationSet.addAnimation(scaleAnimation);

        emptyView.startAnimation(animationSet);
    }

    private void hideToolTip() {
        AnimationSet animationSet = new AnimationSet(false);
        // The view becomes GONE only when the animation ends, so the fade and shrink stay visible
        // while they play.
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emptyView.setVisibility(View.GONE);
            }
        });

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.f);
        alphaAnimation.setDuration(400);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(alphaAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.f, 0.f, 1.f, 0.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new OvershootInterpolator());
        animationSet.addAnimation(scaleAnimation);

        emptyView.startAnimation(animationSet);
    }

    private class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener {
        /**
         * Pull threshold in scaled pixels. It also sets the height of the label and of the loading
         * indicator.
         */
        private int point = scaler.scale(64);
        private TextView textView;
        private LoadingIndicator progressBar;

        public OverscrollView(Context context) {
            super(context);

            setOrientation(VERTICAL);
            setGravity(Gravity.BOTTOM);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, point);

            textView = new TextView(context);
            Utilities.setTextStyle(textView, GetSocial.getInstance().getConfiguration().getTextStyle("overscroll"));
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER);
            addView(textView);

            params = new LayoutParams(LayoutParams.MATCH_PARENT, point);
            progressBar = new LoadingIndicator(getContext());
            progressBar.setLayoutParams(params);
            progressBar.setPadding(scale(8), scale(8), scale(8), scale(8));
            progressBar.setVisibility(View.GONE);
            addView(progressBar);
        }

        @Override
        public void onVisiblePixelsChanged(int currentPoint) {
            textView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // With a scale of 1 the threshold is 64. A pull of 40 shows the pull-down text, and a
            // pull of 64 or more shows the release text.
            if (currentPoint < point) {
                textView.setText(Localisation.getStrings().PullDownToRefresh);
            } else {
                textView.setText(Localisation.getStrings().ReleaseToRefresh);
            }
        }

        @Override
        public int onReleasedAt(int currentPoint, final OverscrollingListView.OnOverscrollActionDoneListener listener) {
            // Released at or past the threshold: the label gives way to the indicator, and older
            // history is fetched. The method returns point in this case and 0 when the pull fell
            // short.
            if (currentPoint >= point) {
                textView.setVisibility(View.GONE);

                progressBar.setVisibility(View.VISIBLE);
                chatInterface.retrieveHistory(dialog, new ChatInterface.OnHistoryListener() {
                    @Override
                    public void onHistory(int messagesRetrieved) {
                        progressBar.setVisibility(View.GONE);
                        // Keeps the message that was on top in view. For example, after 20 older
                        // messages arrive, position 22 is the former first message. It is placed
                        // point + 16 from the top, below the overscroll area and the spacer.
                        overscrollingListView.setSelectionFromTop(messagesRetrieved + 2, point + scale(16));
                        // Posting delays the done callback until after the selection change above
                        // has been queued on the list.
                        overscrollingListView.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onOverscrollActionDone();
                            }
                        });
                    }
                });

                return point;
            }

            return 0;
        }
    }
}
