/*
 * Tests the activity feed screens end to end against the SDK's test server: paging the feed,
 * posting from the input bar, postActivity and the screenshot composer, and each row's like,
 * likers, comment, follow and avatar controls. Every test makes a random group and passes it as
 * both group and tags, so the feed it opens holds only its own posts. The server's list of all
 * posts is shared, though, so counts are compared before and after an action. The helpers at the
 * end open screens, wait for rows, read texts out of adapters and build touch drags. Most checks
 * poll with TestSdk.await because loads and posts finish asynchronously.
 */
package im.getsocial.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.UI.content.Activities;
import im.getsocial.sdk.UI.content.Chat;
import im.getsocial.sdk.UI.content.ImageChooser;
import im.getsocial.sdk.UI.content.PostView;
import im.getsocial.sdk.UI.content.UserList;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.strings.Localisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The newsfeed: reading, posting (feed input, postActivity, screenshots), and its rows' likes,
 * likers, comments, follows and avatars, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest {

  /**
   * Posts aimed at this id land in the game's feed, and tests compare it with a post's game field.
   */
  private static final String GAME = TestSdk.KEY.substring(20);

  @Test
  public void feedListsNewestFirstAndLoadsNewerAndOlderPages() {
    GetSocial getSocial = user();
    String group = group();
    Store.User other = other("Other");
    // 22 posts are two more than the 20 of the first load, so p21 down to p2 fill the first page
    // and p1 and p0 are left for the older page.
    for (int i = 0; i < 22; i++) {
      post(other, GAME, "p" + i, group);
    }
    Map<String, String> properties = properties(group);
    // The title property must appear somewhere in the window, which the check below confirms.
    properties.put(GetSocial.PROPERTY_TITLE, "Group " + group);
    getSocial.open(GetSocial.VIEW_ACTIVITIES, properties);
    final ListView list = list(shown(Activities.class));
    TestSdk.await(() -> texts(list).size() == 20);
    assertEquals("p21", texts(list).get(0));
    assertEquals("p2", texts(list).get(19));
    assertTrue(TestSdk.texts(TestSdk.decor()).contains("Group " + group));

    // Scrolls to the bottom so that the upward drag overscrolls past the end and asks for older
    // items.
    list.setSelection(list.getAdapter().getCount() - 1);
    TestSdk.idle(100);
    // A negative distance drags the finger up.
    drag(list, -300);
    TestSdk.await(() -> texts(list).size() == 22);
    assertEquals("p0", texts(list).get(21));

    // A post made after loading only appears after a pull down at the top, which puts p22 first
    // and makes 23 in total.
    post(other, GAME, "p22", group);
    list.setSelection(0);
    TestSdk.idle(100);
    drag(list, 300);
    TestSdk.await(() -> texts(list).size() == 23);
    assertEquals("p22", texts(list).get(0));
  }

  @Test
  public void aPullWhileAnotherLoadRunsClosesToo() {
    ListView list = list(feed(user(), group()));
    // The pull-down header is the list's first row
    OverscrollingListView.OnOverscrollListener header = (OverscrollingListView.OnOverscrollListener) list.getAdapter().getView(0, null, list);
    final int[] done = {0};
    // Two releases far past the threshold start a second pull while the first is still loading;
    // both completion callbacks must still run, so done reaches 2.
    header.onReleasedAt(10000, () -> done[0]++);
    header.onReleasedAt(10000, () -> done[0]++);
    TestSdk.await(() -> done[0] == 2);
  }

  @Test
  public void emptyFeedShowsItsPlaceholderAndAFailedLoadTheConnectionLostOne() {
    final Activities empty = feed(user(), group());
    TestSdk.await(() -> TestSdk.texts(empty).contains(Localisation.getStrings().ActivityAllNoActivitiesPlaceholderTitle));

    // Going offline before opening a second feed makes that feed's first load fail.
    TestSdk.online(false);
    try {
      final Activities failed = feed(user(), group());
      TestSdk.await(() -> TestSdk.texts(failed).contains(Localisation.getStrings().ConnectionLostTitle));
    } finally {
      // In the finally block so the connection comes back even if the await fails, and later tests
      // are not left offline.
      TestSdk.online(true);
    }
  }

  @Test
  public void feedInputPostsTextToTheGame() {
    String group = group();
    Activities feed = feed(user(), group);
    final ListView list = list(feed);
    submit(feed, "hello " + group);
    TestSdk.await(() -> texts(list).contains("hello " + group));
    SocialApi.Post post = last();
    assertEquals("hello " + group, post.text);
    assertEquals(me(), post.owner);
    assertEquals(GAME, post.game);
    // The group travels as the post's tags.
    assertEquals(group, post.tags);

    View bar = new View(feed.getContext());
    // A 30 px tall bar added as a floating view at the end must set the list's bottom padding to
    // 30.
    bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30));
    TestSdk.find(feed, OverscrollingListView.class).addFloatingViewAtEnd(bar);
    TestSdk.await(() -> list.getPaddingBottom() == 30);
  }

  @Test
  public void feedInputPostsNoBlankTextNorTwiceNorOffline() {
    String group = group();
    Activities feed = feed(user(), group);
    int before = SocialApi.get().posts().size();
    // Whitespace alone counts as blank and is not posted.
    submit(feed, "   ");
    TestSdk.idle(300);
    assertEquals(before, SocialApi.get().posts().size());

    TestSdk.online(false);
    try {
      submit(feed, "offline " + group);
      // Offline, the toast joins the lost-connection title and message with a newline.
      assertEquals(Localisation.getStrings().ConnectionLostTitle + "\n" + Localisation.getStrings().ConnectionLostMessage,
          ShadowToast.getTextOfLatestToast());
    } finally {
      TestSdk.online(true);
    }
    // Nothing was queued to be sent once the connection came back.
    TestSdk.idle(300);
    assertEquals(before, SocialApi.get().posts().size());

    submit(feed, "once " + group);
    // A second tap on the post button right after submit must not create a second post: the count
    // rises by exactly one.
    TestSdk.find(TestSdk.find(feed, Input.class), AssetButton.class).performClick();
    final ListView list = list(feed);
    TestSdk.await(() -> texts(list).contains("once " + group));
    TestSdk.idle(300);
    assertEquals(before + 1, SocialApi.get().posts().size());
  }

  @Test
  public void postActivityPostsTextAndPictureToTheFeed() {
    GetSocial getSocial = user();
    String group = group();
    // The observer reports "success " followed by the response, and the response is null for both
    // calls.
    assertEquals("success null", postActivity(getSocial, "text " + group, null, group));
    assertEquals("success null", postActivity(getSocial, "picture " + group, TestSdk.png(4, 3), group));
    // An uploaded picture is stored on the server under images/, and the post keeps that URL.
    assertTrue(last().image.startsWith(TestSdk.SERVER.url() + "images/"));

    Activities feed = feed(getSocial, group);
    final ListView list = list(feed);
    TestSdk.await(() -> texts(list).size() == 2);
    // Newest first: the picture post was sent second, so it comes first.
    assertEquals(List.of("picture " + group, "text " + group), texts(list));
    final im.getsocial.sdk.UI.components.Activity row = row(feed, "picture " + group);
    // The row's picture loads after the row shows, so it is awaited.
    TestSdk.await(() -> picture(row) != null);
  }

  @Test
  public void postActivityWithoutAUserFailsAndSendsNothing() {
    GetSocial getSocial = TestSdk.authenticated();
    // Clears the custom identity and waits until the session no longer holds a user entity.
    getSocial.clearUserIdentity("custom", null, null);
    TestSdk.await(() -> !Session.getInstance().has(Session.Entity.Type.USER));
    int before = SocialApi.get().posts().size();
    // Both the picture call and the text-only call fail, and the count below shows that neither
    // was sent.
    assertEquals("failure", postActivity(getSocial, "nobody", TestSdk.png(4, 3), null));
    assertEquals("failure", postActivity(getSocial, "nobody", null, null));
    TestSdk.idle(300);
    assertEquals(before, SocialApi.get().posts().size());
  }

  @Test
  public void postScreenshotOpensTheComposerWithTheScreenshotAndPostsIt() {
    GetSocial getSocial = user();
    String group = group();
    final Bitmap taken = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
    // The listener hands back the prepared 8×6 bitmap; takeScreenshot must give the caller a
    // different object with the same width.
    getSocial.setOnTakeScreenshotListener(callback -> callback.onScreenshotTaken(taken));
    try {
      final Bitmap[] screenshot = {null};
      getSocial.takeScreenshot(bitmap -> screenshot[0] = bitmap);
      TestSdk.await(() -> screenshot[0] != null);
      assertNotSame(taken, screenshot[0]);
      assertEquals(8, screenshot[0].getWidth());

      // The group's properties set the tags, which the posted activity must carry.
      getSocial.postScreenshot(properties(group));
      PostView composer = shown(PostView.class);
      // The composer shows the bitmap that takeScreenshot returned.
      assertEquals(screenshot[0], picture(composer));
      TestSdk.find(composer, EditText.class).setText("shot " + group);
      button(composer, Localisation.getStrings().PostButton).performClick();
      final ListView list = list(shown(Activities.class));
      TestSdk.await(() -> texts(list).contains("shot " + group));
      assertEquals(group, last().tags);
      assertTrue(last().image != null);
    } finally {
      // Removes the listener so later tests do not take screenshots through it.
      getSocial.setOnTakeScreenshotListener(null);
    }
  }

  @Test
  public void postScreenshotWithoutAScreenshotOpensNothing() throws Exception {
    GetSocial getSocial = user();
    // Reflection empties the stored screenshot, so postScreenshot has nothing to show and opens no
    // composer.
    Field screenshot = GetSocial.class.getDeclaredField("screenshotBitmap");
    screenshot.setAccessible(true);
    screenshot.set(getSocial, null);
    getSocial.postScreenshot();
    TestSdk.idle(300);
    assertTrue(TestSdk.findAll(TestSdk.decor(), PostView.class).isEmpty());

    Bitmap image = Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888);
    // A 5×7 image set directly is what the composer then shows; the height of 7 tells it apart
    // from its width.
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
    // The file holds a 4×3 PNG, which makes it recognisable by its width of 4 once chosen.
    Files.write(file.toPath(), TestSdk.png(4, 3));

    // Position 1 is the gallery file; position 0 is the other entry, which the composer then shows
    // at the window's width.
    chooser(composer, file).performItemClick(null, 1, 0);
    TestSdk.await(() -> picture(composer).getWidth() == 4);

    chooser(composer, file).performItemClick(null, 0, 0);
    final int width = TestSdk.decor().getWidth();
    TestSdk.await(() -> picture(composer).getWidth() == width);
  }

  @Test
  public void composerPostsTextAloneOnceThePictureIsRemoved() {
    GetSocial getSocial = user();
    String group = group();
    getSocial.setScreenshotImage(Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888));
    getSocial.postScreenshot(properties(group));
    PostView composer = shown(PostView.class);
    List<ImageView> images = TestSdk.findAll(composer, ImageView.class);
    // The last ImageView in the composer is tapped to remove the picture; afterwards no picture
    // remains.
    images.get(images.size() - 1).performClick();
    assertNull(picture(composer));
    int before = SocialApi.get().posts().size();
    // With neither picture nor text, the post button sends nothing.
    button(composer, Localisation.getStrings().PostButton).performClick();
    TestSdk.idle(300);
    assertEquals(before, SocialApi.get().posts().size());

    TestSdk.find(composer, EditText.class).setText("words " + group);
    button(composer, Localisation.getStrings().PostButton).performClick();
    final ListView list = list(shown(Activities.class));
    TestSdk.await(() -> texts(list).contains("words " + group));
    // Text alone is posted without an image, still to the game and with the group's tags.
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
    // Offline, the upload fails with a toast, and the composer keeps the 5×7 picture (height 7) so
    // it can be posted again.
    TestSdk.online(false);
    try {
      button(composer, Localisation.getStrings().PostButton).performClick();
      TestSdk.await(() -> "Failed to upload your picture, please try again".equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      TestSdk.online(true);
    }
    assertEquals(7, picture(composer).getHeight());
  }

  @Test
  public void rowLikesAndUnlikes() {
    String group = group();
    final SocialApi.Post post = post(other("Other"), GAME, "like me", group);
    final im.getsocial.sdk.UI.components.Activity row = row(feed(user(), group), "like me");
    final Likes likes = TestSdk.find(row, Likes.class);
    TestSdk.find(row, Like.class).performClick();
    // Both the row's count and the server's likes map, keyed by user guid, must change.
    TestSdk.await(() -> likes.getNumberOfLikes() == 1 && post.likes.containsKey(me().guid));
    TestSdk.find(row, Like.class).performClick();
    TestSdk.await(() -> likes.getNumberOfLikes() == 0 && post.likes.isEmpty());
  }

  @Test
  public void rowLikeThatFailsIsRevertedAndOfflineOneIsNotSent() throws Exception {
    String group = group();
    final SocialApi.Post post = post(other("Other"), GAME, "gone soon", group);
    Activities feed = feed(user(), group);
    final im.getsocial.sdk.UI.components.Activity row = row(feed, "gone soon");
    // Adapter position 1, because position 0 is the pull-down header row.
    final im.getsocial.sdk.resources.Activity activity = (im.getsocial.sdk.resources.Activity) list(feed).getAdapter().getItem(1);
    TestSdk.online(false);
    try {
      TestSdk.find(row, Like.class).performClick();
      // Offline, the tap leaves the activity unliked at once, and nothing reaches the server.
      assertFalse(activity.getLikeStatus().isLiked());
    } finally {
      TestSdk.online(true);
    }
    assertTrue(post.likes.isEmpty());

    // Deleting the post on the server makes the next like fail there.
    SocialApi.get().delete(post.guid);
    TestSdk.find(row, Like.class).performClick();
    // The count rises to 1 at once, before the server answers; the failure then takes status and
    // count back to 0 and shows the generic error toast.
    assertEquals(1, activity.getLikesSummary().getNumberOfLikes());
    TestSdk.await(() -> !activity.getLikeStatus().isLiked() && activity.getLikesSummary().getNumberOfLikes() == 0);
    TestSdk.await(() -> Localisation.getStrings().GenericErrorMessage.equals(ShadowToast.getTextOfLatestToast()));
    TestSdk.await(() -> TestSdk.find(row, Likes.class).getNumberOfLikes() == 0);
  }

  @Test
  public void likesCountOpensTheLikers() throws Exception {
    String group = group();
    SocialApi.Post post = post(other("Other"), GAME, "liked", group);
    // The liker's name includes the group, so its text is unique to this test.
    SocialApi.get().like(other("Liker " + group), post.guid, true);
    im.getsocial.sdk.UI.components.Activity row = row(feed(user(), group), "liked");
    TestSdk.find(row, Likes.class).performClick();
    final UserList likers = shown(UserList.class);
    TestSdk.await(() -> TestSdk.texts(likers).contains("Liker " + group));
    // The liker list opens with the localised likes title.
    assertEquals(Localisation.getStrings().LikesTitle, likers.getTitle());
  }

  @Test
  public void commentsCountOpensTheCommentsWhereACommentRaisesTheCount() {
    String group = group();
    Store.User other = other("Other");
    SocialApi.Post post = post(other, GAME, "talk", group);
    // A post whose target is another post's guid is a comment on that post.
    post(other, post.guid, "first", null);
    final im.getsocial.sdk.UI.components.Activity row = row(feed(user(), group), "talk");
    TestSdk.find(row, Comments.class).performClick();
    im.getsocial.sdk.UI.content.Activity comments = shown(im.getsocial.sdk.UI.content.Activity.class);
    final CommentList list = TestSdk.find(comments, CommentList.class);
    // The comment list shows the parent's text first, then the comments oldest first.
    TestSdk.await(() -> texts(list).equals(List.of("talk", "first")));

    submit(comments, "mine " + group);
    TestSdk.await(() -> texts(list).equals(List.of("talk", "first", "mine " + group)));
    assertEquals(post, last().parent);
    assertEquals(me(), last().owner);
    // The row's comment count goes from 1 to 2 once the new comment lands.
    TestSdk.await(() -> TestSdk.texts(row).contains("2"));
  }

  @Test
  public void commentsLoadOlderFromTheBarAndNewerOnPull() {
    String group = group();
    Store.User other = other("Other");
    SocialApi.Post post = post(other, GAME, "busy", group);
    for (int i = 0; i < 22; i++) {
      post(other, post.guid, "c" + i, null);
    }
    Activities feed = feed(user(), group);
    TestSdk.find(row(feed, "busy"), Comments.class).performClick();
    final CommentList closed = TestSdk.find(shown(im.getsocial.sdk.UI.content.Activity.class), CommentList.class);
    // 21 rows: the parent plus the 20 newest comments, c2 to c21.
    TestSdk.await(() -> texts(closed).size() == 21);
    // Closes the first comments screen and waits, finishing animations on each poll, until it is
    // detached, so a later check can show its list stops updating.
    GetSocial.getInstance().handleBackButtonPressed();
    TestSdk.await(() -> {
      TestSdk.finishAnimations();
      return TestSdk.findAll(TestSdk.decor(), im.getsocial.sdk.UI.content.Activity.class).isEmpty();
    });
    TestSdk.find(row(feed, "busy"), Comments.class).performClick();
    final CommentList list = TestSdk.find(shown(im.getsocial.sdk.UI.content.Activity.class), CommentList.class);
    TestSdk.await(() -> texts(list).size() == 21);
    assertEquals("c2", texts(list).get(1));
    assertEquals("c21", texts(list).get(20));

    // While older comments remain, the header at position 0 holds two Comments views, and the
    // second one loads the older ones.
    View header = list.getAdapter().getView(0, null, list);
    List<Comments> bar = TestSdk.findAll(header, Comments.class);
    assertEquals(2, bar.size());
    bar.get(1).performClick();
    // 23 rows are the parent plus all 22 comments, so c0 now follows the parent.
    TestSdk.await(() -> texts(list).size() == 23);
    assertEquals("c0", texts(list).get(1));
    TestSdk.idle(300);
    assertEquals("the closed screen's list no longer hears the bar", 21, texts(closed).size());
    header = list.getAdapter().getView(0, null, list);
    // With nothing older left, the header drops to a single Comments view.
    assertEquals(1, TestSdk.findAll(header, Comments.class).size());

    post(other, post.guid, "c22", null);
    list.setSelection(list.getAdapter().getCount() - 1);
    TestSdk.idle(100);
    // One pull whose load fails (the server has dropped the session) leaves the next pull working
    final Session.Entity dropped = Session.getInstance().get(Session.Entity.Type.SESSION);
    TestSdk.SERVER.forgetSession(dropped.getGuid());
    long start = SystemClock.uptimeMillis();
    for (int i = 0; i < 3; i++) {
      // All events share the time start; the finger goes down at y 200, moves up to 170 and 140,
      // and lifts at 140, pulling at the bottom of the list.
      list.dispatchTouchEvent(MotionEvent.obtain(start, start, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 200 - 30 * i, 0));
    }
    list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_UP, 100, 140, 0));
    // Waits until the SDK holds a new session and the game is authenticated again.
    TestSdk.await(() -> Session.getInstance().get(Session.Entity.Type.SESSION) != dropped && Session.getInstance().has(Session.Entity.Type.GAME));
    // The failed pull added nothing.
    assertEquals(23, texts(list).size());
    drag(list, -300);
    // The next pull works and loads c22 as the 24th row.
    TestSdk.await(() -> texts(list).size() == 24);
    assertEquals("c22", texts(list).get(23));
  }

  @Test
  public void followIconTogglesTheFollowAndIsHiddenOnOwnActivities() throws Exception {
    GetSocial getSocial = user();
    String group = group();
    final Store.User other = other("Other");
    post(other, GAME, "theirs", group);
    post(me(), GAME, "mine", group);
    // The followed colour is set before the feed opens; a ColorDrawable background on the Follow
    // view then marks it as followed.
    getSocial.getConfiguration().setColor("followedIcon", 0xff00ff00);
    Activities feed = feed(getSocial, group);
    final im.getsocial.sdk.UI.components.Activity theirs = row(feed, "theirs");
    // The Follow view may be missing when the row first shows, so it is awaited.
    TestSdk.await(() -> !TestSdk.findAll(theirs, Follow.class).isEmpty());
    final Follow follow = TestSdk.find(theirs, Follow.class);
    follow.performClick();
    TestSdk.await(() -> me().following.contains(other.guid) && follow.getBackground() instanceof ColorDrawable);
    follow.performClick();
    TestSdk.await(() -> !me().following.contains(other.guid) && !(follow.getBackground() instanceof ColorDrawable));
    // A row for the user's own post shows no Follow view.
    assertTrue(TestSdk.findAll(row(feed, "mine"), Follow.class).isEmpty());
    // A developer's profile has no follow state, so its toggle sends nothing.
    new ResourceFactory<>(Entity.class, new JSONObject("{\"uri\":\"dev\",\"data\":{\"developer\":{\"data\":"
        + "{\"uri\":\"dev/basic\",\"data\":{\"guid\":\"dev\",\"display_name\":\"Dev\"}}}}}")).get(0).toggleFollow(TestSdk.activity);
  }

  @Test
  public void avatarShowsTheOwnersPictureAndItsTapGoesToTheHandlerOrToChat() throws Exception {
    GetSocial getSocial = user();
    String group = group();
    Store.User other = other("Other");
    // The owner's avatar is a 4×3 image stored on the server.
    other.avatar = TestSdk.SERVER.store.putImage(TestSdk.png(4, 3));
    post(other, GAME, "face", group);
    final AvatarView avatar = TestSdk.find(row(feed(getSocial, group), "face"), AvatarView.class);
    final Field bitmap = AvatarView.class.getDeclaredField("bitmap");
    bitmap.setAccessible(true);
    // The private bitmap field is read by reflection; the loaded picture is scaled to the view's
    // width.
    TestSdk.await(() -> ((Bitmap) bitmap.get(avatar)).getWidth() == avatar.getWidth());
    avatar.setRoundSquare(false);
    avatar.setRound(true);
    Canvas canvas = new Canvas();
    avatar.draw(canvas);
    // In round mode the avatar draws one oval, which the shadow canvas records, and it records no
    // other drawing description.
    assertEquals(1, shadowOf(canvas).getOvalPaintHistoryCount());
    assertEquals("", shadowOf(canvas).getDescription());

    final List<String> clicked = new ArrayList<>();
    try {
      // list.add returns true, so the handler reports that it took the tap, and no chat opens.
      getSocial.setOnUserAvatarClickHandler(guid -> clicked.add(guid));
      avatar.performClick();
      assertEquals(List.of(other.guid), clicked);
      TestSdk.idle(300);
      assertTrue(TestSdk.findAll(TestSdk.decor(), Chat.class).isEmpty());

      // Negated, the handler returns false, so the SDK goes on to open the chat with that user.
      getSocial.setOnUserAvatarClickHandler(guid -> !clicked.add(guid));
      avatar.performClick();
      shown(Chat.class);
      assertEquals(List.of(other.guid, other.guid), clicked);
    } finally {
      // Removes the handler so later tests keep the default avatar behaviour.
      getSocial.setOnUserAvatarClickHandler(null);
    }
  }

  // helpers

  /** The game authenticated and a user verified, with a new host activity. */
  private static GetSocial user() {
    GetSocial getSocial = TestSdk.authenticated();
    // A user already present in the shared session from an earlier test is reused, and no new
    // verification is started.
    if (!Session.getInstance().has(Session.Entity.Type.USER)) {
      // Verification starts only after UserSession reports that it can verify.
      TestSdk.await(() -> UserSession.getInstance().canVerify());
      // A random user_id makes the server create a new user each time.
      getSocial.verifyUserIdentity("custom", Collections.singletonMap("user_id", UUID.randomUUID().toString()), null);
      TestSdk.await(() -> UserSession.getInstance().getState() == UserSession.State.verified);
    }
    return getSocial;
  }

  private static Store.User me() {
    return TestSdk.SERVER.store.user(TestSdk.userGuid());
  }

  private static Store.User other(String name) {
    return TestSdk.SERVER.store.createUser(name);
  }

  /** A new group, so that each test reads a feed of its own. */
  private static String group() {
    // "g" plus the first eight characters of a random UUID.
    return "g" + UUID.randomUUID().toString().substring(0, 8);
  }

  private static Map<String, String> properties(String group) {
    Map<String, String> properties = new HashMap<>();
    // The same value goes in as both group and tags, so reading and posting use the same feed.
    properties.put(GetSocial.PROPERTY_GROUP, group);
    properties.put(GetSocial.PROPERTY_TAGS, group);
    return properties;
  }

  private static SocialApi.Post post(Store.User user, String target, String text, String tags) {
    try {
      // target is the game id for a feed post or a post's guid for a comment; checked exceptions
      // become AssertionError so tests need no throws clause.
      return SocialApi.get().post(user, target, text, tags, null);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static SocialApi.Post last() {
    // The last entry of the server's post list, which is shared by all tests.
    List<SocialApi.Post> posts = SocialApi.get().posts();
    return posts.get(posts.size() - 1);
  }

  /**
   * Turns the observer's callbacks into a string and polls until one of them fires.
   */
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
    TestSdk.await(() -> result[0] != null);
    return result[0];
  }

  /** The group's feed, opened as the game opens it, loaded. */
  private static Activities feed(GetSocial getSocial, String group) {
    getSocial.open(GetSocial.VIEW_ACTIVITIES, properties(group));
    final Activities feed = shown(Activities.class);
    final ListView list = list(feed);
    // Loaded means that either an activity text appeared or an EmptyView is shown, which covers
    // empty and failed feeds too.
    TestSdk.await(() -> !texts(list).isEmpty() || TestSdk.findAll(feed, im.getsocial.sdk.UI.components.EmptyView.class).size() > 0);
    return feed;
  }

  private static ListView list(Activities feed) {
    return TestSdk.find(feed, ListView.class);
  }

  /** A finger pulling the list down (positive distance) or up, then letting go. */
  private static void drag(View list, int distance) {
    // All events share start as their down time; the finger moves in ten even steps with 20 ms
    // idles, e.g. a distance of -300 goes y 170, 140 … -100, then lifts at -100.
    long start = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 200, 0));
    for (int i = 1; i <= 10; i++) {
      list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, 200 + distance * i / 10, 0));
      TestSdk.idle(20);
    }
    list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 200 + distance, 0));
  }

  /** The texts of the activities a list holds, in order. */
  private static List<String> texts(ListView list) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      // Only activity items count, so the header and any other rows are skipped; the text comes
      // from the activity's basic data.
      if (item instanceof im.getsocial.sdk.resources.Activity) {
        texts.add(((im.getsocial.sdk.resources.Activity) item).getActivityBasic().getText());
      }
    }
    return texts;
  }

  /** The feed's row showing the text, once shown. */
  private static im.getsocial.sdk.UI.components.Activity row(final Activities feed, final String text) {
    final im.getsocial.sdk.UI.components.Activity[] row = {null};
    TestSdk.await(() -> {
      for (im.getsocial.sdk.UI.components.Activity shown : TestSdk.findAll(feed, im.getsocial.sdk.UI.components.Activity.class)) {
        // Keeps scanning so the last matching row wins; the await retries until a row with that
        // text is attached.
        row[0] = TestSdk.texts(shown).contains(text) ? shown : row[0];
      }
      return row[0] != null;
    });
    return row[0];
  }

  /** The bitmap of the first picture (a cropped or fitted plain ImageView) under the root. */
  private static Bitmap picture(View root) {
    for (ImageView image : TestSdk.findAll(root, ImageView.class)) {
      // Only views of exactly the ImageView class, not subclasses, that are not FIT_CENTER and
      // hold a BitmapDrawable count as the picture.
      if (image.getClass() == ImageView.class && image.getScaleType() != ImageView.ScaleType.FIT_CENTER
          && image.getDrawable() instanceof BitmapDrawable) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
      }
    }
    return null;
  }

  private static TextView button(View root, String text) {
    // Returns the first TextView whose whole text equals text, and fails when there is none.
    for (TextView view : TestSdk.findAll(root, TextView.class)) {
      if (text.equals(view.getText().toString())) {
        return view;
      }
    }
    throw new AssertionError("no " + text);
  }

  /** Types the text in the screen's input and taps its post button. */
  private static void submit(View screen, String text) {
    Input input = TestSdk.find(screen, Input.class);
    // Goes through the screen's Input, so it works for both the feed and the comments screen.
    TestSdk.find(input, EditText.class).setText(text);
    TestSdk.find(input, AssetButton.class).performClick();
  }

  /**
   * Opens the composer's picture chooser (the camera icon), with the file as the gallery's one
   * picture, and returns its grid, filled.
   */
  private static GridView chooser(PostView composer, final File file) {
    // Waits until no earlier chooser is attached, so the one found after the tap is the new one.
    TestSdk.await(() -> TestSdk.findAll(TestSdk.decor(), ImageChooser.class).isEmpty());
    // Registers a provider for MediaStore's authority, so the chooser's query gets one row holding
    // id 1 and the file's path, whichever columns it asks for.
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
    // The first ImageView in the composer opens the chooser.
    TestSdk.find(composer, ImageView.class).performClick();
    final GridView grid = TestSdk.find(shown(ImageChooser.class), GridView.class);
    // A count of 2: the gallery file plus one more entry.
    TestSdk.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
    return grid;
  }

  /** The last shown content view of the type, once there. */
  private static <T extends View> T shown(final Class<T> type) {
    // Waits until the view is attached, then searches again and returns the last match.
    TestSdk.await(() -> !TestSdk.findAll(TestSdk.decor(), type).isEmpty());
    List<T> found = TestSdk.findAll(TestSdk.decor(), type);
    return found.get(found.size() - 1);
  }
}
