/*
 * Runs Facebook's OAuth token flow inside a WebView page and passes the returned access token to
 * GetSocial identity verification. The constructor clears cookies and loads the Facebook dialog.
 * Both the WebViewClient and the WebChromeClient feed URLs into handleUrl, which skips repeats and
 * reacts once a URL starts with REDIRECT_URI. handleUrl extracts the token and calls
 * verifyUserIdentity. Outcomes reach the caller's observer through closeWithSuccess or
 * closeWithException, which share the isClosing flag with close and onDetachedFromWindow.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.GetSocialApiException;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.plugins.utils.AuthPluginUtils;
import im.getsocial.sdk.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ViewConstructor")
public class AuthenticateWithFacebook extends ContentView {

    private WebView webView;
    /**
     * Last URL passed into handleUrl. Both clients report URLs, and the same one often arrives
     * more than once.
     */
    private String currentUrl = "";
    /**
     * Latest load progress. The delayed runnable in onProgressChanged reads it to see whether a
     * new load began during its delay.
     */
    private int progress = 0;
    private AuthPlugin.VerifyIdentityObserver callback;
    /**
     * Prefix that marks the end of the flow. It must equal the redirect_uri sent in the dialog
     * URL, or handleUrl never fires.
     */
    private static final String REDIRECT_URI = "http://www.redirect.example/";
    private static final String CLIENT_ID = "YOUR_FACEBOOK_APP_ID";

    public AuthenticateWithFacebook(Context context, AuthPlugin.VerifyIdentityObserver callback) {
        super(context);
        this.callback = callback;

        setTitle("");

        // Removing all cookies stops a Facebook session from an earlier login in this WebView from
        // being reused.
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        webView = new WebView(getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // With response_type=token, the access token comes back inside the redirect URL itself.
        // handleUrl reads it from there.
        webView.loadUrl("https://www.facebook.com/dialog/oauth?scope=email,user_friends&response_type=token&client_id=" + CLIENT_ID + "&redirect_uri=" + Uri.encode(REDIRECT_URI));
        webView.setWebViewClient(new WebViewClient() {
            // Any load error ends the flow as a failure reported to the caller.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                closeWithException(new GetSocialApiException("Could not connect to Facebook!", -1));
            }
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url);
                // Returning true stops the WebView from loading the redirect address. Every other
                // URL loads normally.
                return url.startsWith(REDIRECT_URI);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress = newProgress;
                // Below 100 the page is still loading. At 100 the indicator is cleared only after
                // a 100 ms delay, and only if progress is still 100 by then.
                if (newProgress < 100) {
                    setLoading(true);
                } else {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.scrollTo(0, 1);
                        }
                    });
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.scrollTo(0, 0);
                            setLoading(progress != 100);
                        }
                    }, 100);
                }

                // Also checks the current URL on every progress step. This catches loads that
                // shouldOverrideUrlLoading does not report, such as the one started by loadUrl.
                handleUrl(webView.getUrl());
            }
        });

        addStaticView(webView);
    }

    private void handleUrl(String url) {
        // Null URLs and repeats of the URL handled last are ignored. Verification therefore starts
        // once per distinct redirect URL.
        if ((url != null) && (!url.equals(currentUrl))) {
            currentUrl = url;
            if (url.startsWith(REDIRECT_URI)) {
                // Replaces the page with empty text so the redirect target is not shown.
                webView.loadData("", "text/plain", null);
                // The non-greedy group stops at the first '&'. For example,
                // "...#access_token=abc&expires_in=60" yields "abc". A token with no '&' after it
                // does not match and falls into the error branch.
                Pattern pattern = Pattern.compile("access_token=(\\S+?)&");
                Matcher matcher = pattern.matcher(url);      // get a matcher object
                if (matcher.find()) {
                    String public_token = matcher.group(1);
                    // The verification result decides how the page closes: success goes to
                    // closeWithSuccess, and any error goes to closeWithException.
                    GetSocial.getInstance().verifyUserIdentity("facebook", AuthPluginUtils.createMap("", public_token, "", -1L), new AuthPlugin.VerifyIdentityObserver() {
                        @Override
                        public void onComplete() {
                            closeWithSuccess();
                        }

                        @Override
                        public void onError(Exception exception) {
                            closeWithException(exception);
                        }
                    });
                } else {
                    Log.e("matcher error", url);
                    closeWithException(new GetSocialApiException("matcher error", -1));
                }
            }
        }
    }

    /**
     * Only the first result is reported and closes the page: a verification that ends after the
     * user left was already reported as a cancel.
     */
    private void closeWithException(Exception exception) {
        if (!isClosing) {
            callback.onError(exception);
            close();
        }
    }

    private void closeWithSuccess() {
        if (!isClosing) {
            callback.onComplete();
            close();
        }
    }

    private boolean isClosing = false;

    /**
     * From here on, detaching is not treated as a cancel. The result of verifyUserIdentity comes on
     * a network thread, so the page is removed on the UI thread.
     */
    protected void close() {
        GetSocial.getController().post(new Runnable() {
            @Override
            public void run() {
                previous();
            }
        });
        isClosing = true;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Leaving before close ran, for example by navigating back, is reported as a user cancel.
        // When close() removes the page, isClosing is already true, so no cancel is sent.
        if (!isClosing) {
            closeWithException(new GetSocialApiException("User canceled login.", -1));
        }
    }
}
