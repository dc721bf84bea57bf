/*
 * Shows a page at a given URL in a JavaScript-enabled web view, titled with the given text. Any
 * cookies from earlier web views are wiped first. A load error swaps the web view for a
 * no-connection placeholder, and a finished page clears the loading state. The inner WebView
 * subclass makes the back key step through page history.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.EmptyView;
import im.getsocial.sdk.strings.Localisation;

@SuppressLint("ViewConstructor")
public class FloatingWebView extends ContentView
{
	private SafeWebView webView;
	private EmptyView emptyView;
	
	@SuppressLint("SetJavaScriptEnabled")
	public FloatingWebView(Context context, String title, String url)
	{
		super(context);
		setTitle(title);
		
		// Remove all cookies from previous webviews
		CookieSyncManager.createInstance(getContext());
		CookieManager.getInstance().removeAllCookie();
		
		// Zero height with weight 1 lets the frame fill the remaining vertical space of the static
		// area.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		linearLayoutParams.weight = 1;
		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setLayoutParams(linearLayoutParams);
		addStaticView(frameLayout);
		
		emptyView = new EmptyView(context);
		emptyView.setVisibility(GONE);
		frameLayout.addView(emptyView);
		
		emptyView.setEmptyImage("placeholderNetwork");
		emptyView.setEmptyTitle(Localisation.getStrings().ConnectionLostTitle);
		emptyView.setEmptyText(Localisation.getStrings().ConnectionLostMessage);
		
		webView = new SafeWebView(getContext());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
		frameLayout.addView(webView);
		
		webView.loadUrl(url);
		setLoading(true);
		
		// The client is set right after loadUrl; its error callback hides the web view and shows
		// the placeholder, and onPageFinished ends the loading state set just above.
		webView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				emptyView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			};
			
			public void onPageFinished(WebView view, String url)
			{
				setLoading(false);
			};
		});
	}

	
	class SafeWebView extends WebView
	{
		public SafeWebView(Context context)
		{
			super(context);
		}
		
		/**
		 * Consumes every back-key press: it goes back one page when history allows, and otherwise
		 * does nothing. Other keys go to the default WebView handling.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if(keyCode == KeyEvent.KEYCODE_BACK) 
				{
				    if(canGoBack())
				    {
				        goBack();
				    }
				    
				    return true;
			    }
		    }
			
		    return super.onKeyDown(keyCode, event);
		}
	}
}
