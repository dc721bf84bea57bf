/*
 * Holds the UI texts as public fields of one shared Strings object, along with the user's language
 * choice. getStrings returns that object whatever getUserLanguageCode reports. The language code
 * falls back to the device locale when none is set. Screens read the fields directly, so assigning
 * a field changes that text wherever it is read afterwards.
 */
package im.getsocial.sdk.strings;

import java.util.Locale;

/**
 * Texts shown by the screens. English is the only table, so every language code reads it.
 */
public class Localisation {

  /**
   * One instance for the process with mutable fields, so a host can overwrite single texts before
   * screens read them.
   */
  private static final Strings ENGLISH = new Strings();

  /**
   * Static and unsynchronised; null until set, and setting null brings back the device fallback.
   */
  private static String userLanguageCode;

  public static Strings getStrings() {
    // Ignores the language code; every caller gets this same object.
    return ENGLISH;
  }

  public static void setUserLanguageCode(String languageCode) {
    userLanguageCode = languageCode;
  }

  /**
   * The code set by setUserLanguageCode, else the device's.
   */
  public static String getUserLanguageCode() {
    // Example: after setUserLanguageCode("de") this returns "de"; with nothing set on a French
    // device it returns "fr".
    return userLanguageCode != null ? userLanguageCode : getDeviceLanguageCode();
  }

  public static String getDeviceLanguageCode() {
    // Locale.getLanguage gives only the lowercase language part, so en_GB and en_US both yield
    // "en".
    return Locale.getDefault().getLanguage();
  }

  /**
   * The four Notification* texts must hold **[OTHER_USER_DISPLAY_NAME]**, InviteByMessageMessage
   * takes the game's name then its guid, and both terms texts end in the 19 characters that are
   * shown as the link.
   */
  public static class Strings {
    public String ActivityAllNoActivitiesPlaceholderMessage = "Be the first to post something.";
    public String ActivityAllNoActivitiesPlaceholderTitle = "No activities yet";
    public String ActivityPostPlaceholder = "Say something...";
    public String ActivityTitle = "Activity";
    public String CancelButton = "Cancel";
    public String ChatInputFieldPlaceholder = "Type a message...";
    public String ChatListBlockUser = "Block user";
    public String ChatListPlaceholderMessage = "Start a conversation with your friends.";
    public String ChatListPlaceholderTitle = "No conversations yet";
    public String ChatListTitle = "Chat";
    public String ChatMessageUpdateGame = "Update the game to read this conversation.";
    public String ChatViewTimestampYesterday = "Yesterday";
    public String ChoosePhoto = "Choose photo";
    public String CommentsPostPlaceholder = "Write a comment...";
    public String CommentsTitle = "Comments";
    public String ConnectionLostMessage = "Check your internet connection and try again.";
    public String ConnectionLostTitle = "No connection";
    public String EmailTitle = "Email";
    public String Followers = "Followers";
    public String Following = "Following";
    /**
     * Each %s takes one argument in turn: name "Quest" and guid "g1" give "Play Quest with me!
     * Game id: g1".
     */
    public String InviteByMessageMessage = "Play %s with me! Game id: %s";
    public String InviteFriends = "Invite friends";
    public String LikesTitle = "Likes";
    public String LogIn = "Log in";
    public String LogInConnectWithFacebook = "Connect with Facebook";
    public String LogInEmailEmptyErrorMessage = "Enter your email or username.";
    public String LogInEmailPlaceholder = "Email or username";
    public String LogInForgotPassword = "Forgot password?";
    public String LogInInvalidCredentialsErrorMessage = "Wrong email or password.";
    public String LogInPasswordEmptyErrorMessage = "Enter your password.";
    public String LogInSignUp = "Sign up";
    /**
     * LogIn and LogInTitle hold the same text in separate fields, so each place can be changed on
     * its own.
     */
    public String LogInTitle = "Log in";
    public String NewChatToolTip = "Say hello to start the conversation.";
    /**
     * A translation must keep the token exactly, asterisks and brackets included, or the name is
     * not put in.
     */
    public String NotificationCommentedOnActivity = "**[OTHER_USER_DISPLAY_NAME]** commented on your post";
    public String NotificationFollowUser = "**[OTHER_USER_DISPLAY_NAME]** started following you";
    public String NotificationLikedActivity = "**[OTHER_USER_DISPLAY_NAME]** liked your post";
    public String NotificationLikedComment = "**[OTHER_USER_DISPLAY_NAME]** liked your comment";
    public String NotificationPlaceholderMessage = "Likes, comments and follows show up here.";
    public String NotificationPlaceholderTitle = "No notifications yet";
    public String NotificationTitle = "Notifications";
    public String OrText = "or";
    public String PasswordTitle = "Password";
    public String PostButton = "Post";
    public String ProfileSendChatMessageButton = "Send message";
    public String PullDownToRefresh = "Pull down to refresh";
    public String PullUpToLoadMore = "Pull up to load more";
    public String ReleaseToLoadMore = "Release to load more";
    public String ReleaseToRefresh = "Release to refresh";
    public String SaveButton = "Save";
    public String SignUpEmailEmptyErrorMessage = "Enter your email.";
    public String SignUpEmailInUseErrorMessage = "This email is already in use.";
    public String SignUpEmailInvalidErrorMessage = "This email is not valid.";
    public String SignUpPassword2Placeholder = "Repeat password";
    public String SignUpPasswordEmptyErrorMessage = "Enter a password.";
    /**
     * Only the message; changing the number here changes only what is shown.
     */
    public String SignUpPasswordInvalidErrorMessage = "Use at least 6 characters.";
    public String SignUpPasswordMismatchErrorMessage = "The passwords do not match.";
    public String SignUpTitle = "Sign up";
    public String SignUpUsernameEmptyErrorMessage = "Enter a username.";
    public String SignUpUsernameInUseErrorMessage = "This username is taken.";
    public String SignUpUsernamePlaceholder = "Username";
    public String TakePhotoOption = "Take photo";
    public String TermsAndConditions = "Read our Terms & Conditions";
    public String TermsAndConditionsText = "By signing up you agree to our Terms & Conditions";
    /**
     * Same text as ChatViewTimestampYesterday but a separate field, so the two screens can differ.
     */
    public String TimestampYesterday = "Yesterday";
    /**
     * Singular and plural labels are separate fields, so a language can use unrelated words for
     * each.
     */
    public String ViewCommentLink = "comment";
    public String ViewCommentsLink = "comments";
    public String ViewLikeLink = "like";
    public String ViewLikesLink = "likes";
    public String GenericErrorMessage = "Something went wrong. Please try again.";
    public String FacebookErrorMessage = "Could not log in with Facebook.";
  }
}
