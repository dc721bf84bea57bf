/*
 * Base for API operations that can wait. send queues the operation rather than failing while the
 * session is incomplete or no answer comes. serialize and deserialize turn its public instance
 * fields into JSON and back, so a queued operation can be rebuilt later.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.operation.QueueableOperation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A queueable operation made of one API request. When it cannot be sent (no session or game yet,
 * no connection) it is queued; an error answer fails it. It is stored as its public fields.
 */
abstract class QueueableApiOperation extends QueueableOperation {

  protected void send(final GetSocialCommunication communication, GetSocialCommunication.Answer answer) {
    // Both SESSION and GAME must exist before a request goes out; otherwise nothing is sent and
    // the operation is queued.
    if (!session.has(Session.Entity.Type.SESSION) || !session.has(Session.Entity.Type.GAME)) {
      queue();
      return;
    }
    communication.send(communicator, answer, this::callObserversOnSuccess, () -> {
      // A body response code of 0 means no answer came, so the operation is queued again; any code
      // from the server fails it.
      if (communication.getBodyResponseCode() == 0) {
        queue();
      } else {
        callObserversOnFailure();
      }
    });
  }

  @Override
  public String serialize() throws JSONException {
    JSONObject json = new JSONObject();
    try {
      // getFields lists only public fields, inherited ones included, so private state is never
      // stored.
      for (Field field : getClass().getFields()) {
        if (!Modifier.isStatic(field.getModifiers())) {
          json.put(field.getName(), field.get(this));
        }
      }
    } catch (IllegalAccessException e) {
      throw new JSONException(e.toString());
    }
    return json.toString();
  }

  @Override
  public void deserialize(String string) throws JSONException {
    JSONObject json = new JSONObject(string);
    try {
      for (Field field : getClass().getFields()) {
        if (!Modifier.isStatic(field.getModifiers()) && json.has(field.getName())) {
          // Keys absent from the JSON leave the field as it was; a value is set as org.json
          // returns it, so its type must fit the field.
          field.set(this, json.get(field.getName()));
        }
      }
    } catch (IllegalAccessException e) {
      throw new JSONException(e.toString());
    }
  }
}
