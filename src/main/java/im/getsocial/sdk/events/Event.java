/*
 * Names the kinds of event the Bus delivers, each with its own observer list.
 */
package im.getsocial.sdk.events;

/**
 * Events passed through the {@link Bus}.
 */
public class Event {

  public enum Type {
    ACTIVITY_ON_RESUME, ACTIVITY_ON_PAUSE, SOCIAL_BAR_OPEN, SOCIAL_BAR_CLOSE, CONTENT_OPEN, CONTENT_CLOSE, REFRESH_ACTIVITIES, LOAD_MORE_COMMENTS
  }
}
