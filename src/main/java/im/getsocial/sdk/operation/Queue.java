/*
 * Persists queueable operations in a SQLite table holding an operation type code and serialized
 * data, so they can be replayed later. The constructor opens the database file, creating it if
 * absent or recreating it, with all rows discarded, when its stored version is below
 * DATABASE_VERSION. queue inserts a row, query reads the data for one type, and flush replays
 * every row as a new operation through OperationHandler and then deletes them all. All three use
 * the instance lock, so inserts and queries wait while a flush runs.
 */
package im.getsocial.sdk.operation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import im.getsocial.sdk.operations.Save;
import im.getsocial.sdk.operations.TrackInstall;
import im.getsocial.sdk.operations.TrackInvitesReceived;
import im.getsocial.sdk.operations.TrackInvitesSent;
import im.getsocial.sdk.operations.UploadAvatar;
import im.getsocial.sdk.operations.UserPushNotificationsCreate;
import im.getsocial.sdk.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class Queue {

	private static final String DATABASE_NAME = "GetSocialQueue";
	/**
	 * A stored database with a lower version is dropped along with its queued rows; one with a
	 * higher version is opened as it is.
	 */
	private static final int DATABASE_VERSION = 14;

	private static Queue singleton;


	public static Queue getInstance(Context applicationContext) {
		if (singleton == null) {
			singleton = new Queue(applicationContext);
		}
		return singleton;
	}

	public static Queue getInstance() {
		return singleton;
	}


	private SQLiteDatabase sqliteDatabase;


	private Queue(Context applicationContext) {
		Log.i("GetSocial Queue", "Initializing queue");
		File file = applicationContext.getDatabasePath(DATABASE_NAME);
		// The database directory may not exist on first run, and opening the file needs it.
		file.getParentFile().mkdirs();
		if (!file.exists()) {
			createDatabase(file);
		} else {
			sqliteDatabase = SQLiteDatabase.openDatabase(file.getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
			int oldVersion = sqliteDatabase.getVersion();
			int newVersion = DATABASE_VERSION;
			if (oldVersion < newVersion) {
				updateDatabase(file, oldVersion, newVersion);
			}
		}
	}


	private void createDatabase(File file) {
		Log.i("GetSocial Queue", "Creating \"" + DATABASE_NAME + "\" database, version " + DATABASE_VERSION + ".");
		sqliteDatabase = SQLiteDatabase.openDatabase(file.getPath(), null,
				SQLiteDatabase.CREATE_IF_NECESSARY);
		// The operation column holds getOperationType codes; the data column holds the output of
		// serialize.
		sqliteDatabase.execSQL("CREATE TABLE `queue` ( `operation` INTEGER, `data` TEXT )");
		sqliteDatabase.setVersion(DATABASE_VERSION);
	}


	// Drops the outdated database file and creates a fresh one.
	private void updateDatabase(File file, int oldVersion, int newVersion) {
		Log.i("GetSocial Queue", "Updating \"" + DATABASE_NAME + "\" database, oldVersion: " + oldVersion
				+ ", newVersion: " + newVersion + ".");
		// The open handle is closed first, because createDatabase replaces sqliteDatabase with a
		// new handle on the recreated file.
		sqliteDatabase.close();
		file.delete();
		createDatabase(file);
	}



	/**
	 * serialize is called twice, once for the log line and once for the insert; a JSONException
	 * from either is logged and the operation is not stored.
	 */
	public synchronized void queue(QueueableOperation queueableOperation) {
		try {
			Log.v("GetSocial Queue", "INSERT INTO `queue` (`operation`, `data`) VALUES ("
					+ Arrays.toString(new String[] {
							Integer.toString(queueableOperation.getOperationType()),
							queueableOperation.serialize() }) + ")");
			// Values are bound as parameters, so serialized JSON containing quotes is stored
			// verbatim.
			sqliteDatabase.execSQL("INSERT INTO `queue` (`operation`, `data`) VALUES (?, ?)",
					new String[] {
							Integer.toString(queueableOperation.getOperationType()),
							queueableOperation.serialize() });
		} catch (JSONException e) {
			Log.e(e, e.getMessage());
		}
	}


	/**
	 * The caller owns the returned cursor and must close it; it selects only the data column of
	 * rows with the given type, in no defined order.
	 */
	public synchronized Cursor query(int operationType) {
		return sqliteDatabase.rawQuery(
				"SELECT `data` FROM `queue` WHERE `operation` = ?",
				new String[] { Integer.toString(operationType) });
	}


    /**
     * Re-sends all queued operations on a background thread and then clears the queue.
     * Returns once the background thread holds the queue lock.
     */
    public void flush() {
        // Also the monitor for the handshake with the worker thread; the worker sets it only after
        // taking the Queue lock.
        final AtomicBoolean flushing = new AtomicBoolean();

        new Thread() {

            @Override
            public void run() {
                // Holding the instance lock for the whole replay means any queue call, including
                // one from a replayed operation, can insert only after the delete below, so its
                // row survives.
                synchronized (Queue.this) {
                    synchronized (flushing) {
                        flushing.set(true);
                        flushing.notify();
                    }

                    // Reused across rows; every case reassigns it and the default skips the row
                    // with continue, so a stale class is never used.
                    Class<? extends QueueableOperation> queueableOperationType = null;
                    Cursor cursor = sqliteDatabase.rawQuery("SELECT `operation`, `data` FROM `queue`", null);
                    while (cursor.moveToNext()) {
                        // Codes with no case here, such as AWARD_ACHIEVEMENT and SUBMIT_SCORE, are
                        // logged and skipped, yet are still deleted below.
                        switch (cursor.getInt(cursor.getColumnIndex("operation"))) {
                            case QueueableOperation.SAVE:
                                queueableOperationType = Save.class;
                                break;

                            case QueueableOperation.UPLOAD_AVATAR:
                                queueableOperationType = UploadAvatar.class;
                                break;

                            case QueueableOperation.PUSH_NOTIFICATIONS:
                                queueableOperationType = UserPushNotificationsCreate.class;
                                break;

                            case QueueableOperation.TRACK_INVITES_SENT:
                                queueableOperationType = TrackInvitesSent.class;
                                break;

                            case QueueableOperation.TRACK_INVITES_RECEIVED:
                                queueableOperationType = TrackInvitesReceived.class;
                                break;

                            case QueueableOperation.TRACK_INSTALL:
                                queueableOperationType = TrackInstall.class;
                                break;

                            default:
                                Log.e("GetSocial Queue", "Unknown queued operation");
                                continue;
                        }

                        try {
                            // Needs an accessible no-argument constructor; a row that fails to
                            // build or parse is logged and lost, since the delete below still
                            // runs.
                            QueueableOperation queueableOperation = queueableOperationType.newInstance();
                            queueableOperation.deserialize(cursor.getString(cursor.getColumnIndex("data")));
                            // Posting, rather than executing here, makes the replayed operation
                            // run on the handler's looper thread.
                            OperationHandler.getInstance().sendOperation(queueableOperation);
                        }
                        catch (JSONException e) {
                            Log.e("GetSocial Queue", e, e.getMessage());
                        }
                        catch (IllegalAccessException e) {
                            Log.e("GetSocial Queue", e, e.getMessage());
                        }
                        catch (InstantiationException e) {
                            Log.e("GetSocial Queue", e, e.getMessage());
                        }
                    }
                    cursor.close();
                    // Removes every row, including the ones that were skipped or that failed
                    // above.
                    sqliteDatabase.execSQL("DELETE FROM `queue`");
                }
            }
        }.start();

        synchronized (flushing) {
            // If the worker has already set the flag, its notify has already happened and waiting
            // would never wake, so the flag is checked first.
            if (!flushing.get()) {
                try {
                    flushing.wait();
                } catch (InterruptedException e) {
                    // Interruption is rethrown unchecked, and the worker thread keeps running on
                    // its own.
                    throw new RuntimeException(e);
                }
            }
        }
    }

}
