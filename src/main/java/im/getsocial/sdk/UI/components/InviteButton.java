/*
 * Paints an invite-friends button itself: a rounded background, an invite icon on the left, the
 * localised label centred in the space left over, and a close icon on the right when removable.
 * setStyle picks the colours and icon. onSizeChanged lays out the rectangles that onDraw uses.
 * setRemovable decides both the close icon's width and what a click does. A removable click stores
 * a hidden flag for a verified user and hides the view. Otherwise a click opens the smart-invite
 * screen when invite plugins exist, or else shares a plain-text message built from game info
 * fetched by a CheckGameInfo operation.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Toast;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.content.SmartInvite;
import im.getsocial.sdk.UserSession;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.CheckGameInfo;
import im.getsocial.sdk.operations.SetUserProperties;
import im.getsocial.sdk.plugins.InvitePlugin;
import im.getsocial.sdk.plugins.PluginManager;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.strings.Localisation;

import org.json.JSONException;

public class InviteButton extends View implements View.OnClickListener {

    private RectF backgroundRect = new RectF();
    private RectF inviteRect = new RectF();
    private Rect textRect = new Rect();
    private RectF removeRect = new RectF();
    private Paint backgroundPaint;
    private Paint textPaint;
    private Bitmap invite;
    private Bitmap remove;
    private String text;
    private Utilities.Scaler scaler;
    /**
     * Both are in unscaled units and go through the scaler before use.
     */
    private static final int ICON_PADDING = 12;
    private static final int ICON_SIZE = 24;

    /**
     * Passed on to the smart-invite screen. It stays Developer unless setSource is called.
     */
    private PluginUtils.Source source = PluginUtils.Source.Developer;

    /**
     * Clicks read this at once, but the close icon's width changes only at the next onSizeChanged.
     * Set it before the first layout.
     */
    private boolean removable;

    public InviteButton(Context context) {
        super(context);
        scaler = new Utilities.Scaler(context);
        setOnClickListener(this);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(scaler.scale(16));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        remove = GetSocial.getInstance().getConfiguration().getBitmap("buttonCloseFacebookInvite");

        text = Localisation.getStrings().InviteFriends;
        // The text bounds are measured once here, and onDraw uses their height to centre the label
        // vertically.
        textPaint.getTextBounds(text, 0, text.length(), textRect);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSource(PluginUtils.Source source) {
        this.source = source;
    }

    public void setStyle(int style) {
        // Only styles 1 and 2 set the colours and the invite icon.
        switch (style) {
            case 1:
                backgroundPaint.setColor(0xff3a3d91);
                invite = GetSocial.getInstance().getConfiguration().getBitmap("iconInviteFriendsWhite");
                textPaint.setColor(0xffffffff);
                break;
            case 2:
                backgroundPaint.setColor(0xffffffff);
                invite = GetSocial.getInstance().getConfiguration().getBitmap("iconInviteFriendsColored");
                textPaint.setColor(0xff000000);
                break;
        }
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        backgroundRect.right = w;
        backgroundRect.bottom = h;
        inviteRect.left = scaler.scale(ICON_PADDING);
        inviteRect.top = h / 2 - scaler.scale(ICON_SIZE) / 2;
        inviteRect.right = inviteRect.left + scaler.scale(ICON_SIZE);
        inviteRect.bottom = inviteRect.top + scaler.scale(ICON_SIZE);

        // removeRect starts with zero width at the right padding. It widens by one icon size only
        // when removable, so the label centres either up to the close icon or up to the padding.
        removeRect.right = w - scaler.scale(ICON_PADDING);
        removeRect.top = h / 2 - scaler.scale(ICON_SIZE) / 2;
        removeRect.left = removeRect.right;
        removeRect.bottom = removeRect.top + scaler.scale(ICON_SIZE);

        if (removable) {
            removeRect.left -= scaler.scale(ICON_SIZE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(backgroundRect, scaler.scale(4), scaler.scale(4), backgroundPaint);
        canvas.drawBitmap(invite, null, inviteRect, null);
        // Example at scale 1 with width 300: the invite icon ends at 36 and a removable close icon
        // starts at 264. The label then centres at 36 + (264 - 36) / 2 = 150. The baseline sits
        // half the text height below the middle.
        canvas.drawText(text, inviteRect.right + (removeRect.left - inviteRect.right) / 2, getHeight() / 2 + textRect.height() / 2, textPaint);
        // On a non-removable button removeRect has zero width, so nothing visible is drawn here.
        canvas.drawBitmap(remove, null, removeRect, null);
    }

    @Override
    public void onClick(View v) {
        if (removable) {
            try {
                UserSession userSession = UserSession.getInstance();
                // Only a verified user gets invite_button_hidden saved. For anyone else, or if
                // building the properties throws, the view is still hidden below.
                if (userSession.getState() == UserSession.State.verified) {
                    SetUserProperties action = new SetUserProperties();
                    action.properties = userSession.getUser().getEntityBasic().getProperties().put("invite_button_hidden", true);
                    OperationHandler.getInstance().sendOperation(action);
                }
            } catch (JSONException e) {

            }
            setVisibility(View.GONE);
        } else {
            // When no InvitePlugin is available, it falls back to the system share sheet.
            if (PluginManager.getInstance().getPluginsForType(getContext(), InvitePlugin.class).isEmpty()) {
                otherMeans();
            } else {
                GetSocial.getController().showContentView(new SmartInvite(getContext(), source));
            }
        }
    }

    private void otherMeans() {
        CheckGameInfo action = new CheckGameInfo();
        action.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase action) {
                CheckGameInfo checkGameInfo = (CheckGameInfo) action;

                // Any registered invite-friends listener is told before the share activity starts.
                if (GetSocial.getInstance().getInviteFriendsListener() != null) {
                    GetSocial.getInstance().getInviteFriendsListener().onInviteFriendsIntent();
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The localised template takes the game's display name and guid as its two format
                // arguments.
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Localisation.getStrings().InviteByMessageMessage, checkGameInfo.game.getDisplayName(), checkGameInfo.game.getGuid()));
                sendIntent.setType("text/plain");
                getContext().startActivity(sendIntent);
            }

            @Override
            protected void onFailure(OperationBase action) {
                Toast.makeText(getContext(), "Unable to share this game at the moment, please try again later.", Toast.LENGTH_LONG).show();
            }
        });

        OperationHandler.getInstance().sendOperation(action);
    }
}
