/*
 * Base for operations that can be stored and replayed: a subclass supplies a type code and turns
 * its state into a string and back. queue stores the operation through the Queue singleton and
 * then tells the observer through callOnQueue. Queue.flush rebuilds instances from those codes.
 */
package im.getsocial.sdk.operation;

import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.observers.QueueableOperationObserver;

import org.json.JSONException;

public abstract class QueueableOperation extends OperationBase {

    public static final int AWARD_ACHIEVEMENT = 2;
    public static final int SUBMIT_SCORE = 3;
    public static final int SAVE = 4;
    // ALWAYS add new queueable operations to Queue.flush()
    public static final int UPLOAD_AVATAR = 6;
    public static final int PUSH_NOTIFICATIONS = 7;
    public static final int TRACK_INVITES_SENT = 8;
    public static final int TRACK_INVITES_RECEIVED = 9;
    public static final int TRACK_INSTALL = 10;

    protected transient QueueableOperationObserver observer;


    @Override
    public void setObserver(OperationObserver observer) throws ClassCastException {
        this.observer = (QueueableOperationObserver) observer;
    }

    @Override
    protected QueueableOperationObserver getObserver() {
        return observer;
    }

	public abstract int getOperationType();

	public abstract String serialize() throws JSONException;

	public abstract void deserialize(String string) throws JSONException;

    protected void queue() {
        Queue.getInstance().queue(this);
        if (observer != null) {
            observer.callOnQueue(this);
        }
    }
}
