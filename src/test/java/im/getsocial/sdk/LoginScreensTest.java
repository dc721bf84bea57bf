/*
 * Drives the log-in, sign-up, password-reset, terms and Facebook screens under Robolectric against
 * the server store that TestSdk holds in process. Before each test the user is signed out and an
 * account is written straight into the store. Each test then finds views by their text or content
 * description, types into them, clicks, and polls with TestSdk.await until the session or the
 * screen changes. The helpers type and showsError both go through last, which returns the final
 * match that findAll reports. The Facebook tests never load a page: they hand a redirect URL
 * straight to the WebView's client.
 */
package im.getsocial.sdk;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import apiserver.Store;
import im.getsocial.sdk.UI.components.Or;
import im.getsocial.sdk.UI.content.Authenticate;
import im.getsocial.sdk.UI.content.AuthenticateWithEmailForgotPassword;
import im.getsocial.sdk.UI.content.AuthenticateWithEmailRegister;
import im.getsocial.sdk.UI.content.AuthenticateWithFacebook;
import im.getsocial.sdk.UI.content.FloatingWebView;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.plugins.PluginManager;
import im.getsocial.sdk.strings.Localisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JUnit makes a new instance for each test method, so the two fields hold only the current test's
 * SDK and account.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

  private GetSocial getSocial;
  /**
   * Tests compare its guid with the signed-in user, and reuse its username and email to provoke
   * the sign-up "in use" errors.
   */
  private Store.User account;

  /** The game authenticated, no user, the earlier screens' animations ended, and an account "acc<n>" with password "secret1". */
  @Before
  public void signedOutWithAnAccount() {
    getSocial = TestSdk.signedOut();
    finishAnimations();
    account = TestSdk.SERVER.store.createUser("Account");
    // The first eight characters of the guid make the username differ between tests, so an "in
    // use" error can only come from this account.
    account.username = "acc" + account.guid.substring(0, 8);
    account.email = account.username + "@mail.example";
    // The hash is written directly, so logging in with "secret1" works without any sign-up
    // request; the short-password test overwrites it.
    account.passwordHash = account.hash("secret1");
  }

  /** Three times: the looper run for 50 ms, then TestSdk.finishAnimations(); then the looper idle. */
  private static void finishAnimations() {
    // Idling then finishing three times also ends animations that are only posted once an earlier
    // one ends; the final idle runs whatever those ends posted.
    for (int i = 0; i < 3; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      TestSdk.finishAnimations();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The last view of the type under root (hidden ones too) whose text or content description is label (any when null). */
  private static <T extends View> T last(View root, Class<T> type, String label) {
    // The true flag makes findAll include hidden views, so an error label that exists but is not
    // yet shown is still found and showsError can report it as not shown.
    List<T> found = TestSdk.findAll(root, type, true);
    // A view is kept when label is null, when its content description equals label, or when it is
    // a TextView whose text equals label; String.valueOf turns a missing description into "null",
    // which only a label of that exact text would match.
    found.removeIf(view -> label != null && !label.equals(String.valueOf(view.getContentDescription()))
        && !(view instanceof TextView && label.equals(((TextView) view).getText().toString())));
    // A missing view fails with its type and label in the message rather than with an index error
    // from get.
    assertTrue("no " + type.getSimpleName() + " " + label, !found.isEmpty());
    return found.get(found.size() - 1);
  }

  /**
   * Searches the whole window from its decor view without waiting, unlike NewsfeedTest's shown, so
   * the screen must already be attached when this is called.
   */
  private static <T extends View> T shown(Class<T> type) {
    return last(TestSdk.decor(), type, null);
  }

  /**
   * The screen is built here with the title "Log in" and handed to the controller, and tests then
   * search inside the returned view.
   */
  private static Authenticate showLogIn() {
    Authenticate logIn = new Authenticate(TestSdk.activity, "Log in");
    GetSocial.getController().showContentView(logIn);
    return logIn;
  }

  /**
   * setText writes the text directly, without key events or an input method; the field is matched
   * by its content description or by its current text.
   */
  private static void type(View screen, String field, String text) {
    last(screen, TextView.class, field).setText(text);
  }

  /**
   * Both conditions are needed: the error row can exist while hidden, and can still show an
   * earlier, different message.
   */
  private static boolean showsError(View screen, String row, String message) {
    TextView error = last(screen, TextView.class, row);
    return error.getVisibility() == View.VISIBLE && message.equals(error.getText().toString());
  }

  /**
   * The SDK's authenticated flag and the store's guid for the current user must both agree, so
   * being signed in as some other account does not pass.
   */
  private boolean loggedInAs(String guid) {
    return getSocial.isUserAuthenticated() && guid.equals(TestSdk.userGuid());
  }

  @Test
  public void logsInWithUsernameAndPassword() {
    Authenticate logIn = showLogIn();
    // The "or" label hides the separator line behind it
    assertEquals(0xFF, ((ColorDrawable) TestSdk.find(TestSdk.find(logIn, Or.class), TextView.class).getBackground()).getAlpha());
    // The username goes into the field labelled for email, which shows that this field accepts a
    // username too.
    type(logIn, "Email Input Field", account.username);
    type(logIn, "Password Input Field", "secret1");

    // The outcome is polled with TestSdk.await rather than checked right after the click.
    last(logIn, View.class, "Login").performClick();

    TestSdk.await(() -> loggedInAs(account.guid));
  }

  @Test
  public void aWrongPasswordShowsTheInvalidCredentialsMessage() {
    final Authenticate logIn = showLogIn();
    type(logIn, "Email Input Field", account.email);
    // Differs from the stored "secret1", so the server rejects this pair.
    type(logIn, "Password Input Field", "secret2");

    last(logIn, View.class, "Login").performClick();

    // The invalid-credentials message appears in the email error row, not in a password row.
    TestSdk.await(() -> showsError(logIn, "Email Input Error", Localisation.getStrings().LogInInvalidCredentialsErrorMessage));
    assertTrue(!getSocial.isUserAuthenticated());
  }

  @Test
  public void anEmptyFieldOrAShortPasswordShowsTheInlineErrorAndSendsNothing() {
    // "short" becomes the real password, so if it is refused, the client's own length check
    // refused it and not the server.
    account.passwordHash = account.hash("short");
    Authenticate logIn = showLogIn();
    // The email stays empty, so the first click stops at the email check.
    type(logIn, "Password Input Field", "short");
    last(logIn, View.class, "Login").performClick();
    assertTrue(showsError(logIn, "Email Input Error", Localisation.getStrings().LogInEmailEmptyErrorMessage));

    // With the email filled in, the password length is checked next, and it reports the sign-up
    // screen's invalid-password message.
    type(logIn, "Email Input Field", account.username);
    last(logIn, View.class, "Login").performClick();
    assertTrue(showsError(logIn, "Password Error", Localisation.getStrings().SignUpPasswordInvalidErrorMessage));

    // Waits 300 ms so that any request sent by the clicks would have landed before the state is
    // checked.
    TestSdk.idle(300);
    assertEquals(UserSession.State.unidentified, UserSession.getInstance().getState());
    // The server-side session for this device still has no user, which shows that no log-in call
    // reached the server.
    assertEquals(null, TestSdk.SERVER.store.sessions.get(Session.getInstance().get(Session.Entity.Type.SESSION).getGuid()).user);
  }

  @Test
  public void signsUp() {
    Authenticate logIn = showLogIn();
    // The sign-up link is matched by its localised text, not by a content description.
    last(logIn, TextView.class, Localisation.getStrings().LogInSignUp).performClick();
    AuthenticateWithEmailRegister signUp = shown(AuthenticateWithEmailRegister.class);
    // Store.guid gives a new suffix, so this username is not taken yet.
    String username = "new" + Store.guid().substring(0, 8);
    type(signUp, "Username Input Field", username);
    type(signUp, "Email Input Field", username + "@mail.example");
    type(signUp, "Password Input Field", "secret1");
    type(signUp, "Password Confirmation Field", "secret1");
    // Each field has its own icon
    assertTrue(last(signUp, View.class, "Email Input Field").getBackground() instanceof BitmapDrawable);
    assertTrue(last(signUp, View.class, "Password Input Field").getBackground() instanceof BitmapDrawable);

    // Sign-up must also leave the user authenticated, which the await below waits for.
    last(signUp, View.class, "Sign Up").performClick();

    TestSdk.await(() -> getSocial.isUserAuthenticated());
    // The server stored the typed username under the user who is now signed in.
    assertEquals(username, TestSdk.SERVER.store.user(TestSdk.userGuid()).username);
  }

  @Test
  public void signUpShowsTheServersErrors() {
    // Opened directly, without the log-in screen behind it.
    final AuthenticateWithEmailRegister signUp = new AuthenticateWithEmailRegister(TestSdk.activity);
    GetSocial.getController().showContentView(signUp);
    // The passwords are set once and stay valid for every case, so each error must come from the
    // username or the email.
    type(signUp, "Password Input Field", "secret1");
    type(signUp, "Password Confirmation Field", "secret1");
    // Each row holds the username, the email, the error row expected to show, and its message:
    // literal text for the malformed username, localised messages for a taken username or email.
    String[][] cases = {
        {"no spaces", "a@mail.example", "Username Error", "Invalid username"},
        {account.username, "b@mail.example", "Username Error", Localisation.getStrings().SignUpUsernameInUseErrorMessage},
        {"new" + Store.guid().substring(0, 8), account.email, "Email Error", Localisation.getStrings().SignUpEmailInUseErrorMessage},
    };
    // All cases reuse one screen, and showsError compares the whole message, so a message left
    // over from the previous case does not pass.
    for (final String[] c : cases) {
      type(signUp, "Username Input Field", c[0]);
      type(signUp, "Email Input Field", c[1]);
      last(signUp, View.class, "Sign Up").performClick();
      TestSdk.await(() -> showsError(signUp, c[2], c[3]));
    }
    assertTrue(!getSocial.isUserAuthenticated());
  }

  @Test
  public void forgotPasswordOpensTheResetPageForTheEmail() {
    Authenticate logIn = showLogIn();
    last(logIn, View.class, "Forgot Password").performClick();
    AuthenticateWithEmailForgotPassword forgot = shown(AuthenticateWithEmailForgotPassword.class);
    // The @ in the address must reach the page's query string percent-encoded as %40.
    type(forgot, "Email Input Field", "me@mail.example");

    last(forgot, View.class, "Reset Password").performClick();

    // The reset page opens inside a FloatingWebView, and the last WebView under it is the page
    // whose load is checked.
    WebView page = last(shown(FloatingWebView.class), WebView.class, null);
    assertEquals("http://www.terms-site.example/reset-password?email=me%40mail.example", shadowOf(page).getLastLoadedUrl());
  }

  @Test
  public void theTermsLinkOpensTheTermsPage() {
    Authenticate logIn = showLogIn();

    // Opens the terms page in a FloatingWebView in the same way as the reset page.
    last(logIn, View.class, "Terms & Conditions").performClick();

    WebView page = last(shown(FloatingWebView.class), WebView.class, null);
    assertEquals("http://www.terms-site.example/terms-conditions", shadowOf(page).getLastLoadedUrl());
  }

  @Test
  public void facebookLogsInWithTheTokenOfTheRedirect() {
    Authenticate logIn = showLogIn();
    last(logIn, View.class, "Facebook Login").performClick();
    WebView page = last(shown(AuthenticateWithFacebook.class), WebView.class, null);
    final String token = "fb" + Store.guid();

    // Calling the client's override hook directly stands for the page redirecting; the SDK must
    // pull the token out of the access_token fragment.
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.redirect.example/#access_token=" + token + "&expires_in=60");

    TestSdk.await(() -> getSocial.isUserAuthenticated());
    Store.User user = TestSdk.SERVER.store.user(TestSdk.userGuid());
    // The store keeps provider data by provider name, and the token the SDK sent must equal the
    // one in the redirect.
    assertEquals(token, user.providers.get("facebook").optString("token"));
  }

  /** The Facebook page shown by the plugin, reporting to result: "ok" or the error. */
  private static AuthenticateWithFacebook facebookPage(final Object[] result) {
    // Starts verification through the auth plugin registered for "facebook" instead of through the
    // log-in screen; TestSdk.verifyObserver writes the outcome into result[0].
    PluginManager.getInstance().findPluginForProvider("facebook", AuthPlugin.class).verifyIdentity(TestSdk.activity, TestSdk.verifyObserver(result), true);
    return shown(AuthenticateWithFacebook.class);
  }

  @Test
  public void theFacebookPageReportsTheLoginAndClosesItself() {
    // A one-element array lets the observer write the outcome where the test can read it.
    final Object[] result = {null};
    AuthenticateWithFacebook facebook = facebookPage(result);
    WebView page = last(facebook, WebView.class, null);

    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.redirect.example/#access_token=fb" + Store.guid() + "&expires_in=60");

    TestSdk.await(() -> result[0] != null);
    assertEquals("ok", result[0]);
    // The page is only detached once its closing animation has been finished.
    finishAnimations();
    assertTrue(!facebook.isAttachedToWindow());
  }

  @Test
  public void closingTheFacebookPageReportsACanceledLogin() {
    Object[] result = {null};
    facebookPage(result);

    // The SDK handles back itself while its page is shown, so the call returns true.
    assertTrue(getSocial.handleBackButtonPressed());
    finishAnimations();

    // Closing the page reports an exception with this exact message to the observer.
    assertEquals("User canceled login.", ((Exception) result[0]).getMessage());
  }

  @Test
  public void leavingTheFacebookPageWhileTheTokenIsVerifiedReportsOnlyTheCancel() {
    Object[] result = {null};
    WebView page = last(facebookPage(result), WebView.class, null);
    // The server answers only once the user has left the page
    synchronized (TestSdk.SERVER.store) {
      // The redirect and the back press both happen while the store's monitor is held, so the page
      // is gone before the token check can finish.
      shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.redirect.example/#access_token=fb" + Store.guid() + "&expires_in=60");
      assertTrue(getSocial.handleBackButtonPressed());
      finishAnimations();
    }
    // Verification still finishes and signs the user in; only the report to the observer is the
    // cancel.
    TestSdk.await(() -> getSocial.isUserAuthenticated());
    // Gives a late success 300 ms to arrive and overwrite result[0], which must not happen.
    TestSdk.idle(300);

    assertEquals("User canceled login.", ((Exception) result[0]).getMessage());
  }
}
