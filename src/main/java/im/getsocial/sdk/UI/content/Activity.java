/*
 * Shows the comments of one activity resource as a CommentList above a comment Input, stacked in
 * one vertical layout. On submit the code checks connectivity and whether posting is enabled,
 * makes sure a user is authenticated, then sends a Discuss operation through operationHandler. On
 * success its observer restores the input, bumps the activity's comment count and reloads the
 * list; on failure it shows an error. The list field is shared with onDestroy and
 * onNetworkStateChanged, which tear it down and reload it on reconnection.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.CommentList;
import im.getsocial.sdk.UI.components.Input;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.error.ErrorManager;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.Discuss;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Authenticator;

@SuppressLint("ViewConstructor")
public class Activity extends ContentView {
    /**
     * Assigned once in the constructor and then used by the submit observer, onDestroy and
     * onNetworkStateChanged.
     */
    private CommentList comments;
    private Input input;

    /**
     * scrollToBottom is passed straight to CommentList; activity supplies the target id for new
     * comments and the summary whose count goes up after each post.
     */
    public Activity(Context context, final im.getsocial.sdk.resources.Activity activity, boolean scrollToBottom) {
        super(context);

        // LOCALISATION
        setTitle(Localisation.getStrings().CommentsTitle);

        // LAYOUT
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addStaticView(linearLayout);

        // LIST VIEW
        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

        LinearLayout commentsFrame = new LinearLayout(getContext());
        commentsFrame.setLayoutParams(linearLayoutParams);
        commentsFrame.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(commentsFrame);

        comments = new CommentList(context, this, activity, scrollToBottom);
        comments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a tap on position 0 does anything: it focuses the input and forces the soft
                // keyboard open.
                if(i == 0) {
                    input.requestFocus();
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });
        commentsFrame.addView(comments);

        // INPUT
        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A negative margin of one scaled unit pulls the input up over the list's bottom edge, so
        // its top divider sits on that edge.
        linearLayoutParams.topMargin = new Utilities.Scaler(context).scale(-1);

        input = new Input(getContext(), Localisation.getStrings().CommentsPostPlaceholder, new Input.OnSubmitListener() {
            @Override
            public void onSubmit(final Input input, String text) {
                // Offline submits show the error and return before authentication or sending.
                if (!OperationHandler.connectivity) {
                    ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                } else {
                    if (!input.isPostEnabled()) {
                        return;
                    }

                    Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
                        @Override
                        public void onAuthenticatedUser() {
                            // The loading state and the disabled input block a second post while
                            // this one runs; both observer paths undo them.
                            setLoading(true);
                            input.setEnabled(false);

                            Discuss discuss = new Discuss();

                            discuss.target = activity.getActivityBasic().getGuid();
                            discuss.comment = input.getText().trim();

                            discuss.setObserver(new OperationObserver(true) {
                                @Override
                                protected void onSuccess(OperationBase operation) {
                                    setLoading(false);
                                    input.setEnabled(true);
                                    input.clear();

                                    // The local count goes up by one so the summary matches
                                    // without a fresh fetch, e.g. 4 becomes 5.
                                    activity.getCommentsSummary().setNumberOfComments(activity.getCommentsSummary().getNumberOfComments() + 1);

                                    comments.loadMore(true, true);
                                }

                                @Override
                                protected void onFailure(OperationBase operation) {
                                    setLoading(false);
                                    input.setEnabled(true);

                                    // The error kind depends on the connectivity flag when the
                                    // failure arrives, not when the post was sent.
                                    if (!OperationHandler.connectivity) {
                                        ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                                    } else {
                                        ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                                    }
                                }
                            });

                            operationHandler.sendOperation(discuss);

                        }
                    });
                }
            }
        });
        input.setLayoutParams(linearLayoutParams);
        input.showTopDivider();
        linearLayout.addView(input);
    }

    @Override
    protected String getNameForAnalytics() {
        return "comments";
    }

    @Override
    public void onDestroy() {
        comments.onDestroy();
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        // Reloads only on reconnection; the null check turns the call into a no-op if the list is
        // not assigned yet.
        if (connected && comments != null) {
            comments.loadMore(false, false);
        }
    }
}
