/*
 * Base for operations that make one API request. A subclass builds a GetSocialCommunication and
 * hands it to send with an Answer that reads the body; the communication then reports to the
 * operation's observers. query builds request paths with an encoded query string.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.operation.Operation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An operation made of one API request. The observer hears of success once the answer has been
 * taken in, and of failure for no answer, an error answer or one that could not be taken in.
 */
abstract class ApiOperation extends Operation {

  protected void send(GetSocialCommunication communication, GetSocialCommunication.Answer answer) {
    communication.send(communicator, answer, this::callObserversOnSuccess, this::callObserversOnFailure);
  }

  /**
   * resource with the given names and values as its URL-encoded query; null values are left out.
   */
  static String query(String resource, Object... namesAndValues) {
    StringBuilder query = new StringBuilder(resource);
    try {
      // Pairs are read two at a time, so namesAndValues must have even length; an odd length
      // throws ArrayIndexOutOfBoundsException on the last name.
      for (int i = 0; i < namesAndValues.length; i += 2) {
        if (namesAndValues[i + 1] != null) {
          // The first pair kept gets '?' and later ones '&'; e.g. query("a", "x", 1, "y", null,
          // "z", "b c") gives a?x=1&z=b+c.
          query.append(query.length() == resource.length() ? '?' : '&').append(namesAndValues[i]).append('=')
              .append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), "UTF-8"));
        }
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return query.toString();
  }
}
