package im.getsocial.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import apiserver.SocialApi;
import apiserver.Store;
import im.getsocial.sdk.UI.components.AssetButton;
import im.getsocial.sdk.UI.components.AvatarView;
import im.getsocial.sdk.UI.components.CommentList;
import im.getsocial.sdk.UI.components.Comments;
import im.getsocial.sdk.UI.components.Follow;
import im.getsocial.sdk.UI.components.Input;
import im.getsocial.sdk.UI.components.Like;
import im.getsocial.sdk.UI.components.Likes;
import im.getsocial.sdk.UI.components.MultiTextView;
import im.getsocial.sdk.UI.content.Activities;
import im.getsocial.sdk.UI.content.Chat;
import im.getsocial.sdk.UI.content.ImageChooser;
import im.getsocial.sdk.UI.content.PostView;
import im.getsocial.sdk.UI.content.UserList;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.strings.Localisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The newsfeed: reading, posting (feed input, postActivity, screenshots), and its rows' likes,
 * likers, comments, follows and avatars, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest {

  private static final String GAME = TestSdk.KEY.substring(20);

  @Test
  public void feedListsNewestFirstAndLoadsNewerAndOlderPages() {
    GetSocial getSocial = user();
    String group = group();
    Store.User other = other("Other");
    for (int i = 0; i < 22; i++) {
      post(other, GAME, "p" + i, group);
    }
    Map<String, String> properties = properties(group);
    properties.put(GetSocial.PROPERTY_TITLE, "Group " + group);
    getSocial.open(GetSocial.VIEW_ACTIVITIES, properties);
    final ListView list = list(shown(Activities.class));
    await(() -> texts(list).size() == 20);
    assertEquals("p21", texts(list).get(0));
    assertEquals("p2", texts(list).get(19));
    assertTrue(texts(TestSdk.activity.getWindow().getDecorView()).contains("Group " + group));

    list.setSelection(list.getAdapter().getCount() - 1);
    idle(100);
    drag(list, -300);
    await(() -> texts(list).size() == 22);
    assertEquals("p0", texts(list).get(21));

    post(other, GAME, "p22", group);
    list.setSelection(0);
    idle(100);
    drag(list, 300);
    await(() -> texts(list).size() == 23);
    assertEquals("p22", texts(list).get(0));
  }

  @Test
  public void emptyFeedShowsItsPlaceholderAndAFailedLoadTheConnectionLostOne() {
    final Activities empty = feed(user(), group());
    await(() -> texts(empty).contains(Localisation.getStrings().ActivityAllNoActivitiesPlaceholderTitle));

    offline(true);
    try {
      final Activities failed = feed(user(), group());
      await(() -> texts(failed).contains(Localisation.getStrings().ConnectionLostTitle));
    } finally {
      offline(false);
    }
  }

  @Test
  public void feedInputPostsTextToTheGame() {
    String group = group();
    Activities feed = feed(user(), group);
    final ListView list = list(feed);
    submit(feed, "hello " + group);
    await(() -> texts(list).contains("hello " + group));
    SocialApi.Post post = last();
    assertEquals("hello " + group, post.text);
    assertEquals(me(), post.owner);
    assertEquals(GAME, post.game);
    assertEquals(group, post.tags);
  }

  @Test
  public void feedInputPostsNoBlankTextNorTwiceNorOffline() {
    String group = group();
    Activities feed = feed(user(), group);
    int before = SocialApi.get().posts().size();
    submit(feed, "   ");
    idle(300);
    assertEquals(before, SocialApi.get().posts().size());

    offline(true);
    try {
      submit(feed, "offline " + group);
      assertEquals(Localisation.getStrings().ConnectionLostTitle + "\n" + Localisation.getStrings().ConnectionLostMessage,
          ShadowToast.getTextOfLatestToast());
    } finally {
      offline(false);
    }
    idle(300);
    assertEquals(before, SocialApi.get().posts().size());

    submit(feed, "once " + group);
    find(find(feed, Input.class).get(0), AssetButton.class).get(0).performClick();
    final ListView list = list(feed);
    await(() -> texts(list).contains("once " + group));
    idle(300);
    assertEquals(before + 1, SocialApi.get().posts().size());
  }

  @Test
  public void postActivityPostsTextAndPictureToTheFeed() {
    GetSocial getSocial = user();
    String group = group();
    assertEquals("success null", postActivity(getSocial, "text " + group, null, group));
    assertEquals("success null", postActivity(getSocial, "picture " + group, png(), group));
    assertTrue(last().image.startsWith(TestSdk.SERVER.url() + "images/"));

    Activities feed = feed(getSocial, group);
    final ListView list = list(feed);
    await(() -> texts(list).size() == 2);
    assertEquals(List.of("picture " + group, "text " + group), texts(list));
    final im.getsocial.sdk.UI.components.Activity row = row(feed, "picture " + group);
    await(() -> picture(row) != null);
  }

  @Test
  public void postActivityWithoutAUserFailsAndSendsNothing() {
    GetSocial getSocial = TestSdk.authenticated();
    getSocial.clearUserIdentity("custom", null, null);
    await(() -> !Session.getInstance().has(Session.Entity.Type.USER));
    int before = SocialApi.get().posts().size();
    assertEquals("failure", postActivity(getSocial, "nobody", png(), null));
    assertEquals("failure", postActivity(getSocial, "nobody", null, null));
    idle(300);
    assertEquals(before, SocialApi.get().posts().size());
  }

  @Test
  public void postScreenshotOpensTheComposerWithTheScreenshotAndPostsIt() {
    GetSocial getSocial = user();
    String group = group();
    final Bitmap taken = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
    getSocial.setOnTakeScreenshotListener(callback -> callback.onScreenshotTaken(taken));
    try {
      final Bitmap[] screenshot = {null};
      getSocial.takeScreenshot(bitmap -> screenshot[0] = bitmap);
      await(() -> screenshot[0] != null);
      assertNotSame(taken, screenshot[0]);
      assertEquals(8, screenshot[0].getWidth());

      getSocial.postScreenshot(properties(group));
      PostView composer = shown(PostView.class);
      assertEquals(screenshot[0], picture(composer));
      find(composer, EditText.class).get(0).setText("shot " + group);
      button(composer, Localisation.getStrings().PostButton).performClick();
      final ListView list = list(shown(Activities.class));
      await(() -> texts(list).contains("shot " + group));
      assertEquals(group, last().tags);
      assertTrue(last().image != null);
    } finally {
      getSocial.setOnTakeScreenshotListener(null);
    }
  }

  @Test
  public void postScreenshotWithoutAScreenshotOpensNothing() throws Exception {
    GetSocial getSocial = user();
    Field screenshot = GetSocial.class.getDeclaredField("screenshotBitmap");
    screenshot.setAccessible(true);
    screenshot.set(getSocial, null);
    getSocial.postScreenshot();
    idle(300);
    assertTrue(find(TestSdk.activity.getWindow().getDecorView(), PostView.class).isEmpty());

    Bitmap image = Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888);
    getSocial.setScreenshotImage(image);
    getSocial.postScreenshot();
    PostView composer = shown(PostView.class);
    assertEquals(7, picture(composer).getHeight());
  }

  @Test
  public void composerChoosesTheScreenshotOrAGalleryPicture() throws Exception {
    GetSocial getSocial = user();
    getSocial.setScreenshotImage(Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888));
    getSocial.postScreenshot();
    final PostView composer = shown(PostView.class);

    File file = File.createTempFile("gallery", ".png");
    file.deleteOnExit();
    Files.write(file.toPath(), png());

    chooser(composer, file).performItemClick(null, 1, 0);
    await(() -> picture(composer).getWidth() == 4);

    chooser(composer, file).performItemClick(null, 0, 0);
    final int width = TestSdk.activity.getWindow().getDecorView().getWidth();
    await(() -> picture(composer).getWidth() == width);
  }

  @Test
  public void composerPostsTextAloneOnceThePictureIsRemoved() {
    GetSocial getSocial = user();
    String group = group();
    getSocial.setScreenshotImage(Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888));
    getSocial.postScreenshot(properties(group));
    PostView composer = shown(PostView.class);
    List<ImageView> images = find(composer, ImageView.class);
    images.get(images.size() - 1).performClick();
    assertNull(picture(composer));
    int before = SocialApi.get().posts().size();
    button(composer, Localisation.getStrings().PostButton).performClick();
    idle(300);
    assertEquals(before, SocialApi.get().posts().size());

    find(composer, EditText.class).get(0).setText("words " + group);
    button(composer, Localisation.getStrings().PostButton).performClick();
    final ListView list = list(shown(Activities.class));
    await(() -> texts(list).contains("words " + group));
    assertNull(last().image);
    assertEquals(GAME, last().game);
    assertEquals(group, last().tags);
  }

  @Test
  public void composerKeepsThePictureWhenTheUploadFails() {
    GetSocial getSocial = user();
    getSocial.setScreenshotImage(Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888));
    getSocial.postScreenshot();
    PostView composer = shown(PostView.class);
    offline(true);
    try {
      button(composer, Localisation.getStrings().PostButton).performClick();
      await(() -> "Failed to upload your picture, please try again".equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      offline(false);
    }
    assertEquals(7, picture(composer).getHeight());
  }

  @Test
  public void rowLikesAndUnlikes() {
    String group = group();
    final SocialApi.Post post = post(other("Other"), GAME, "like me", group);
    final im.getsocial.sdk.UI.components.Activity row = row(feed(user(), group), "like me");
    final Likes likes = find(row, Likes.class).get(0);
    find(row, Like.class).get(0).performClick();
    await(() -> likes.getNumberOfLikes() == 1 && post.likes.containsKey(me().guid));
    find(row, Like.class).get(0).performClick();
    await(() -> likes.getNumberOfLikes() == 0 && post.likes.isEmpty());
  }

  @Test
  public void rowLikeThatFailsIsRevertedAndOfflineOneIsNotSent() throws Exception {
    String group = group();
    final SocialApi.Post post = post(other("Other"), GAME, "gone soon", group);
    Activities feed = feed(user(), group);
    final im.getsocial.sdk.UI.components.Activity row = row(feed, "gone soon");
    final im.getsocial.sdk.resources.Activity activity = (im.getsocial.sdk.resources.Activity) list(feed).getAdapter().getItem(1);
    offline(true);
    try {
      find(row, Like.class).get(0).performClick();
      assertFalse(activity.getLikeStatus().isLiked());
    } finally {
      offline(false);
    }
    assertTrue(post.likes.isEmpty());

    SocialApi.get().delete(post.guid);
    find(row, Like.class).get(0).performClick();
    assertEquals(1, activity.getLikesSummary().getNumberOfLikes());
    await(() -> !activity.getLikeStatus().isLiked() && activity.getLikesSummary().getNumberOfLikes() == 0);
    await(() -> Localisation.getStrings().GenericErrorMessage.equals(ShadowToast.getTextOfLatestToast()));
    await(() -> find(row, Likes.class).get(0).getNumberOfLikes() == 0);
  }

  @Test
  public void likesCountOpensTheLikers() throws Exception {
    String group = group();
    SocialApi.Post post = post(other("Other"), GAME, "liked", group);
    SocialApi.get().like(other("Liker " + group), post.guid, true);
    im.getsocial.sdk.UI.components.Activity row = row(feed(user(), group), "liked");
    find(row, Likes.class).get(0).performClick();
    final UserList likers = shown(UserList.class);
    await(() -> texts(likers).contains("Liker " + group));
    assertEquals(Localisation.getStrings().LikesTitle, likers.getTitle());
  }

  @Test
  public void commentsCountOpensTheCommentsWhereACommentRaisesTheCount() {
    String group = group();
    Store.User other = other("Other");
    SocialApi.Post post = post(other, GAME, "talk", group);
    post(other, post.guid, "first", null);
    final im.getsocial.sdk.UI.components.Activity row = row(feed(user(), group), "talk");
    find(row, Comments.class).get(0).performClick();
    im.getsocial.sdk.UI.content.Activity comments = shown(im.getsocial.sdk.UI.content.Activity.class);
    final CommentList list = find(comments, CommentList.class).get(0);
    await(() -> texts(list).equals(List.of("talk", "first")));

    submit(comments, "mine " + group);
    await(() -> texts(list).equals(List.of("talk", "first", "mine " + group)));
    assertEquals(post, last().parent);
    assertEquals(me(), last().owner);
    await(() -> texts(row).contains("2"));
  }

  @Test
  public void commentsLoadOlderFromTheBarAndNewerOnPull() {
    String group = group();
    Store.User other = other("Other");
    SocialApi.Post post = post(other, GAME, "busy", group);
    for (int i = 0; i < 22; i++) {
      post(other, post.guid, "c" + i, null);
    }
    find(row(feed(user(), group), "busy"), Comments.class).get(0).performClick();
    final CommentList list = find(shown(im.getsocial.sdk.UI.content.Activity.class), CommentList.class).get(0);
    await(() -> texts(list).size() == 21);
    assertEquals("c2", texts(list).get(1));
    assertEquals("c21", texts(list).get(20));

    View header = list.getAdapter().getView(0, null, list);
    List<Comments> bar = find(header, Comments.class);
    assertEquals(2, bar.size());
    bar.get(1).performClick();
    await(() -> texts(list).size() == 23);
    assertEquals("c0", texts(list).get(1));
    header = list.getAdapter().getView(0, null, list);
    assertEquals(1, find(header, Comments.class).size());

    post(other, post.guid, "c22", null);
    list.onLoadNewer();
    await(() -> texts(list).size() == 24);
    assertEquals("c22", texts(list).get(23));
  }

  @Test
  public void followIconTogglesTheFollowAndIsHiddenOnOwnActivities() {
    GetSocial getSocial = user();
    String group = group();
    final Store.User other = other("Other");
    post(other, GAME, "theirs", group);
    post(me(), GAME, "mine", group);
    getSocial.getConfiguration().setColor("followedIcon", 0xff00ff00);
    Activities feed = feed(getSocial, group);
    final im.getsocial.sdk.UI.components.Activity theirs = row(feed, "theirs");
    await(() -> !find(theirs, Follow.class).isEmpty());
    final Follow follow = find(theirs, Follow.class).get(0);
    follow.performClick();
    await(() -> me().following.contains(other.guid) && follow.getBackground() instanceof ColorDrawable);
    follow.performClick();
    await(() -> !me().following.contains(other.guid) && !(follow.getBackground() instanceof ColorDrawable));
    assertTrue(find(row(feed, "mine"), Follow.class).isEmpty());
  }

  @Test
  public void avatarShowsTheOwnersPictureAndItsTapGoesToTheHandlerOrToChat() throws Exception {
    GetSocial getSocial = user();
    String group = group();
    Store.User other = other("Other");
    other.avatar = TestSdk.SERVER.store.putImage(png());
    post(other, GAME, "face", group);
    final AvatarView avatar = find(row(feed(getSocial, group), "face"), AvatarView.class).get(0);
    final Field bitmap = AvatarView.class.getDeclaredField("bitmap");
    bitmap.setAccessible(true);
    await(() -> ((Bitmap) bitmap.get(avatar)).getWidth() == avatar.getWidth());

    final List<String> clicked = new ArrayList<>();
    try {
      getSocial.setOnUserAvatarClickHandler(guid -> clicked.add(guid));
      avatar.performClick();
      assertEquals(List.of(other.guid), clicked);
      idle(300);
      assertTrue(find(TestSdk.activity.getWindow().getDecorView(), Chat.class).isEmpty());

      getSocial.setOnUserAvatarClickHandler(guid -> !clicked.add(guid));
      avatar.performClick();
      shown(Chat.class);
      assertEquals(List.of(other.guid, other.guid), clicked);
    } finally {
      getSocial.setOnUserAvatarClickHandler(null);
    }
  }

  // helpers

  /** The game authenticated and a user verified, with a new host activity. */
  private static GetSocial user() {
    GetSocial getSocial = TestSdk.authenticated();
    if (!Session.getInstance().has(Session.Entity.Type.USER)) {
      await(() -> UserSession.getInstance().canVerify());
      getSocial.verifyUserIdentity("custom", Collections.singletonMap("user_id", UUID.randomUUID().toString()), null);
      await(() -> UserSession.getInstance().getState() == UserSession.State.verified);
    }
    return getSocial;
  }

  private static Store.User me() {
    return TestSdk.SERVER.store.user(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
  }

  private static Store.User other(String name) {
    return TestSdk.SERVER.store.createUser(name);
  }

  /** A new group, so that each test reads a feed of its own. */
  private static String group() {
    return "g" + UUID.randomUUID().toString().substring(0, 8);
  }

  private static Map<String, String> properties(String group) {
    Map<String, String> properties = new HashMap<>();
    properties.put(GetSocial.PROPERTY_GROUP, group);
    properties.put(GetSocial.PROPERTY_TAGS, group);
    return properties;
  }

  private static SocialApi.Post post(Store.User user, String target, String text, String tags) {
    try {
      return SocialApi.get().post(user, target, text, tags, null);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static SocialApi.Post last() {
    List<SocialApi.Post> posts = SocialApi.get().posts();
    return posts.get(posts.size() - 1);
  }

  private static String postActivity(GetSocial getSocial, String text, byte[] image, String tags) {
    final String[] result = {null};
    getSocial.postActivity(text, image, tags, new GetSocial.OperationObserver() {
      @Override
      public void onSuccess(String response) {
        result[0] = "success " + response;
      }

      @Override
      public void onFailure() {
        result[0] = "failure";
      }
    });
    await(() -> result[0] != null);
    return result[0];
  }

  /** The group's feed, opened as the game opens it, loaded. */
  private static Activities feed(GetSocial getSocial, String group) {
    getSocial.open(GetSocial.VIEW_ACTIVITIES, properties(group));
    final Activities feed = shown(Activities.class);
    final ListView list = list(feed);
    await(() -> !texts(list).isEmpty() || find(feed, im.getsocial.sdk.UI.components.EmptyView.class).size() > 0);
    return feed;
  }

  private static ListView list(Activities feed) {
    return find(feed, ListView.class).get(0);
  }

  /** A finger pulling the list down (positive distance) or up, then letting go. */
  private static void drag(View list, int distance) {
    long start = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 200, 0));
    for (int i = 1; i <= 10; i++) {
      list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, 200 + distance * i / 10, 0));
      idle(20);
    }
    list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 200 + distance, 0));
  }

  /** The texts of the activities a list holds, in order. */
  private static List<String> texts(ListView list) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof im.getsocial.sdk.resources.Activity) {
        texts.add(((im.getsocial.sdk.resources.Activity) item).getActivityBasic().getText());
      }
    }
    return texts;
  }

  /** The feed's row showing the text, once shown. */
  private static im.getsocial.sdk.UI.components.Activity row(final Activities feed, final String text) {
    final im.getsocial.sdk.UI.components.Activity[] row = {null};
    await(() -> {
      for (im.getsocial.sdk.UI.components.Activity shown : find(feed, im.getsocial.sdk.UI.components.Activity.class)) {
        row[0] = texts(shown).contains(text) ? shown : row[0];
      }
      return row[0] != null;
    });
    return row[0];
  }

  /** The bitmap of the first picture (a cropped or fitted plain ImageView) under the root. */
  private static Bitmap picture(View root) {
    for (ImageView image : find(root, ImageView.class)) {
      if (image.getClass() == ImageView.class && image.getScaleType() != ImageView.ScaleType.FIT_CENTER
          && image.getDrawable() instanceof BitmapDrawable) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
      }
    }
    return null;
  }

  private static TextView button(View root, String text) {
    for (TextView view : find(root, TextView.class)) {
      if (text.equals(view.getText().toString())) {
        return view;
      }
    }
    throw new AssertionError("no " + text);
  }

  /** Types the text in the screen's input and taps its post button. */
  private static void submit(View screen, String text) {
    Input input = find(screen, Input.class).get(0);
    find(input, EditText.class).get(0).setText(text);
    find(input, AssetButton.class).get(0).performClick();
  }

  /**
   * Opens the composer's picture chooser (the camera icon), with the file as the gallery's one
   * picture, and returns its grid, filled.
   */
  private static GridView chooser(PostView composer, final File file) {
    await(() -> find(TestSdk.activity.getWindow().getDecorView(), ImageChooser.class).isEmpty());
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
      @Override
      public boolean onCreate() {
        return true;
      }

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor gallery = new MatrixCursor(projection);
        gallery.addRow(new Object[]{1, file.getPath()});
        return gallery;
      }

      @Override
      public String getType(Uri uri) {
        return null;
      }

      @Override
      public Uri insert(Uri uri, ContentValues values) {
        return null;
      }

      @Override
      public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
      }

      @Override
      public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
      }
    });
    find(composer, ImageView.class).get(0).performClick();
    final GridView grid = find(shown(ImageChooser.class), GridView.class).get(0);
    await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
    return grid;
  }

  /** The connectivity broadcast the system sends. */
  private static void offline(boolean offline) {
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, offline));
    await(() -> OperationHandler.connectivity != offline);
  }

  private static byte[] png() {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", out);
      return out.toByteArray();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The last shown content view of the type, once there. */
  private static <T extends View> T shown(final Class<T> type) {
    await(() -> !find(TestSdk.activity.getWindow().getDecorView(), type).isEmpty());
    List<T> found = find(TestSdk.activity.getWindow().getDecorView(), type);
    return found.get(found.size() - 1);
  }

  private static <T> List<T> find(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    collect(view, type, found);
    return found;
  }

  private static <T> void collect(View view, Class<T> type, List<T> found) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      collect(((ViewGroup) view).getChildAt(i), type, found);
    }
  }

  /** The texts on view: TextViews' and those MultiTextViews draw. */
  private static List<String> texts(View root) {
    List<String> texts = new ArrayList<>();
    for (TextView view : find(root, TextView.class)) {
      texts.add(view.getText().toString());
    }
    try {
      Field textsField = MultiTextView.class.getDeclaredField("texts");
      textsField.setAccessible(true);
      for (MultiTextView view : find(root, MultiTextView.class)) {
        for (Object text : (List<?>) textsField.get(view)) {
          Field words = text.getClass().getDeclaredField("words");
          words.setAccessible(true);
          texts.add(String.join(" ", (String[]) words.get(text)));
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    return texts;
  }

  private static void idle(long millis) {
    final long end = System.currentTimeMillis() + millis;
    await(() -> System.currentTimeMillis() >= end);
  }

  private static void await(Callable<Boolean> condition) {
    TestSdk.await(condition);
  }
}
