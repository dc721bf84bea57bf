/*
 * Builds a compose screen for posting an activity with an optional picture: a header bar with
 * cancel and post buttons, a three-line text field with a camera button, and a picture frame that
 * stays hidden until a bitmap is set. Pressing post sends one of two prepared operations through
 * operationHandler: a Discuss for text only, or an UploadActivityWithImage when a bitmap is held.
 * Their observers turn loading off, re-enable the post button and, on success, fire
 * REFRESH_ACTIVITIES. The imageBitmap field is the shared state that decides which operation is
 * sent, whether the frame is visible and whether posting is allowed.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.CustomEditText;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.error.ErrorManager;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.observers.QueueableOperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.Discuss;
import im.getsocial.sdk.operations.UploadActivityWithImage;
import im.getsocial.sdk.strings.Localisation;

public class PostView extends ContentView {
    private ImageView activityImage;
    /**
     * Picture to attach; null means a text-only post. isBitmapSet reads it, so this field alone
     * selects which operation the post button sends.
     */
    private Bitmap imageBitmap;
    private FrameLayout imageFrame;
    private CustomEditText editText;
    /**
     * Text-only operation, built once and reused for every post; its comment and target are
     * overwritten on each click.
     */
    private Discuss postActivity = new Discuss();
    /**
     * Sent instead of postActivity whenever imageBitmap is non-null; it is also created once and
     * reused, with text and bitmap overwritten per click.
     */
    private UploadActivityWithImage postActivityWithImage;
    private ImageView camera;
    private TextView post;
    private TextView cancel;
    private RelativeLayout headerBar;
    private Utilities.Scaler scaler;

    public PostView(Context context, String tags) {
        super(context);

        // Both operations get the same tags string, so a post carries it whichever path is taken.
        postActivity.tags = tags;

        postActivity.setObserver(new OperationObserver(true) {

            @Override
            protected void onSuccess(OperationBase operation) {
                setLoading(false);
                previous();
                // Re-enables the button that the click handler disabled, which blocks a second
                // send while this operation is in flight.
                post.setEnabled(true);
                Bus.getInstance().fireEvent(Event.Type.REFRESH_ACTIVITIES);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                setLoading(false);
                post.setEnabled(true);
                // The failure message depends on OperationHandler.connectivity: false gives the
                // no-connection error, and anything else gives the generic error.
                if (!OperationHandler.connectivity) {
                    ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                } else {
                    ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                }
            }
        });

        postActivityWithImage = new UploadActivityWithImage();
        postActivityWithImage.tags = tags;
        postActivityWithImage.setObserver(new QueueableOperationObserver(true) {
            // A queued upload ends this screen's wait: loading stops and previous() is called, but
            // unlike onSuccess and onFailure the post button is not re-enabled here.
            @Override
            protected void onQueue(OperationBase operation) {
                setLoading(false);
                previous();
            }

            @Override
            protected void onSuccess(OperationBase operation) {
                setLoading(false);
                previous();
                post.setEnabled(true);
                Bus.getInstance().fireEvent(Event.Type.REFRESH_ACTIVITIES);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                setLoading(false);
                post.setEnabled(true);
                // Unlike the text-only path, an upload failure shows a fixed toast and does not
                // check connectivity.
                Toast.makeText(getContext(), "Failed to upload your picture, please try again", Toast.LENGTH_SHORT).show();
            }
        });

        // Every fixed size below, such as 48 for the header height and 8 for padding, goes through
        // scaler.scale before use.
        scaler = new Utilities.Scaler(context);

        ViewGroup.MarginLayoutParams headerLayoutParams = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, scaler.scale(48));
        headerBar = new RelativeLayout(context);
        headerBar.setLayoutParams(headerLayoutParams);
        headerBar.setBackgroundColor(0xff2a3b45);
        headerBar.setPadding(scaler.scale(8), 0, scaler.scale(8), 0);
        addStaticView(headerBar);

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        cancel = new TextView(context);
        cancel.setLayoutParams(buttonLayoutParams);
        cancel.setTextColor(0xffffffff);
        cancel.setTextSize(19);
        cancel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        cancel.setText(Localisation.getStrings().CancelButton);
        headerBar.addView(cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                previous();
            }
        });

        buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        post = new TextView(context);
        post.setLayoutParams(buttonLayoutParams);
        post.setTextColor(0xffffffff);
        post.setTextSize(19);
        post.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        post.setText(Localisation.getStrings().PostButton);
        headerBar.addView(post);
        post.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked again here because the button stays clickable when there is nothing to
                // post; updatePostButton only dims its text colour.
                if (!isPostEnabled())
                    return;

                // Disabled before sending so that repeated taps can't send duplicate posts; the
                // onSuccess and onFailure callbacks turn it back on.
                post.setEnabled(false);
                setLoading(true);

                // Example: a picture plus the text "  hi " sends the upload with text "hi"; the
                // same text with no picture sends Discuss with comment "hi".
                if (isBitmapSet()) {
                    postActivityWithImage.text = editText.getText().toString().trim();
                    postActivityWithImage.bitmap = imageBitmap;
                    operationHandler.sendOperation(postActivityWithImage);
                } else {
                    postActivity.comment = editText.getText().toString().trim();
                    // Text-only posts target the GAME entity taken from the session.
                    postActivity.target = session.get(Session.Entity.Type.GAME).getGuid();
                    operationHandler.sendOperation(postActivity);
                }
            }
        });

        Drawable cameraDrawable = GetSocial.getInstance().getConfiguration().getDrawable("cameraIconEditText");

        LinearLayout editTextLayout = new LinearLayout(getContext());
        editTextLayout.setBackgroundColor(0xffffffff);
        editTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams optionButtonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        optionButtonParams.weight = 1;

        editText = new CustomEditText(getContext());
        editText.setLayoutParams(optionButtonParams);
        // Removes the field's own background so the white colour of editTextLayout shows through.
        editText.setBackgroundDrawable(null);
        editText.setPadding(scaler.scale(8), scaler.scale(8), scaler.scale(8), scaler.scale(8));
        editText.setHintTextColor(0xff786950);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        editText.setTextColor(0xff333333);
        editText.setLines(3);
        editText.setGravity(Gravity.TOP);
        editText.setEllipsize(TextUtils.TruncateAt.START);
        editText.setHint(Localisation.getStrings().ActivityPostPlaceholder);
        editText.setHintTextColor(0xff786950);
        // Every text change recomputes the post button colour, so the button dims as soon as the
        // trimmed text becomes empty while no picture is set.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePostButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editTextLayout.addView(editText);

        optionButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        optionButtonParams.gravity = Gravity.BOTTOM;

        camera = new ImageView(getContext());
        camera.setPadding(scaler.scale(8), scaler.scale(8), scaler.scale(8), scaler.scale(8));
        camera.setImageDrawable(cameraDrawable);
        camera.setLayoutParams(optionButtonParams);
        editTextLayout.addView(camera);

        addStaticView(editTextLayout);

        imageFrame = new FrameLayout(getContext());
        imageFrame.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, scaler.scale(210)));
        // Hidden until setImageBitmap receives a non-null bitmap.
        imageFrame.setVisibility(GONE);
        activityImage = new ImageView(getContext());
        activityImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageFrame.addView(activityImage);
        ImageView closeImage = new ImageView(getContext());

        FrameLayout.LayoutParams closeLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        closeLayoutParams.setMargins(0, scaler.scale(8), scaler.scale(8), 0);

        closeImage.setLayoutParams(closeLayoutParams);
        closeImage.setImageBitmap(GetSocial.getInstance().getConfiguration().getBitmap("closeImage"));
        imageFrame.addView(closeImage);

        addStaticView(imageFrame);

        closeImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing null clears the picture, hides the frame and re-evaluates the post
                // button.
                setImageBitmap(null);
            }
        });

        camera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // 2048 is passed to ImageChooser as its size, and the same value bounds the decode
                // below to 2048 by 2048.
                next(new ImageChooser(getContext(), 2048, new ImageChooser.OnImageListener() {
                    @Override
                    public void onImagePath(final String path) {
                        // A chosen file path is decoded inside a Runnable posted to this view, so
                        // setImageBitmap runs on the UI thread. A bitmap delivered directly calls
                        // setImageBitmap on whatever thread delivers it.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onImageBitmap(Utilities.getBitmapFromPath(path, 2048, 2048, false));
                            }
                        });
                    }

                    @Override
                    public void onImageBitmap(Bitmap bitmap) {
                        setImageBitmap(bitmap);
                    }
                }));
            }
        });
    }

    /**
     * Keeps the image view, imageBitmap, the frame visibility and the post button colour in step.
     * A null bitmap resets all four to the no-picture state.
     */
    public void setImageBitmap(Bitmap bitmap) {
        activityImage.setImageBitmap(bitmap);
        imageBitmap = bitmap;
        imageFrame.setVisibility(bitmap == null ? GONE : VISIBLE);
        updatePostButton();
    }

    private void updatePostButton() {
        boolean postEnabled = isPostEnabled();
        // The text is opaque white when posting is allowed and half-transparent white (alpha 0x80)
        // otherwise; the button stays clickable either way.
        post.setTextColor(postEnabled ? 0xffffffff : 0x80ffffff);
    }

    private boolean isPostEnabled() {
        // True when a picture is set or the trimmed text is non-empty; text made only of
        // whitespace, with no picture, counts as empty.
        return isBitmapSet() || !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    private boolean isBitmapSet() {
        return imageBitmap != null;
    }
}
