/*
 * Runs operations on a looper thread and tracks network state for them. sendOperation wraps an
 * operation in a Message so that handleMessage, on the handler's looper, calls execute, which
 * prepares the operation with this handler, the session and a shared fixed thread pool and then
 * runs it. The pool's core size follows the connection type and is recomputed on each connectivity
 * broadcast, while the static connectivity flag records whether the device is online. The
 * getInstance form with arguments must run before the no-argument form, which returns null until
 * then.
 */
package im.getsocial.sdk.operation;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Cache;
import im.getsocial.sdk.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class OperationHandler extends Handler {

	private static final String LOG_TAG = "OperationHandler";

	private static OperationHandler singleton;


	/**
	 * Lazily creates the single instance; later calls return that first instance and ignore both
	 * arguments.
	 */
	public static OperationHandler getInstance(Looper looper, Context applicationContext) {
		if (singleton == null) {
			singleton = new OperationHandler(looper, applicationContext);
		}
		return singleton;
	}

	public static OperationHandler getInstance() {
		return singleton;
	}


	/**
	 * Volatile, so writes made in the constructor or in handleConnectivityBroadcast are visible to
	 * any thread that reads it.
	 */
	public static volatile boolean connectivity = false;

	private Context applicationContext;

	private Session session;

	private ConnectivityManager connectivityManager;

	private ThreadPoolExecutor communicator;


	private OperationHandler(Looper looper, Context applicationContext) {
		super(looper);
        this.session = Session.getInstance();

		this.applicationContext = applicationContext;
		Cache.getInstance(this.applicationContext);
		// Creating the queue singleton here means Queue.getInstance() returns a usable queue once
		// this handler exists, which QueueableOperation.queue relies on.
		Queue.getInstance(this.applicationContext);

		connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Starts with the size for the current network: for example 4 threads on Wi-Fi, 2 on
		// mobile data and 1 when offline.
		communicator = (ThreadPoolExecutor)Executors.newFixedThreadPool(calculateCorePoolSize());
		// The largest size calculateCorePoolSize gives, so that handleConnectivityBroadcast may grow
		// the core size (a core size above the maximum is refused).
		communicator.setMaximumPoolSize(4);

	    // Seeds the flag from the active network so it is correct before the first broadcast
	    // arrives.
	    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
	    connectivity = (info != null && info.isConnected());
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void execute(OperationBase operation) {
		operation.prepare(this, session, communicator);
		operation.execute();
	}

	/**
	 * Only enqueues the operation; execute happens later on this handler's looper, in message
	 * order.
	 */
	public void sendOperation(OperationBase operation) {
		Message message = new Message();
		message.obj = operation;
		sendMessage(message);
	}

	public void handleMessage(Message message) {
		execute((OperationBase) message.obj);
	}


	public void handleConnectivityBroadcast(Intent intent) {
	    // The broadcast's no-connectivity extra decides the flag when present; otherwise Wi-Fi or
	    // mobile must report CONNECTED, so a device online only through another network type
	    // counts as offline.
	    if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
	        connectivity = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	    } else {
		    connectivity = (connectivityManager != null &&
	    	   (isConnected(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) ||
	    	    isConnected(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE))));
	    }

		// The pool may grow up to the maximum of 4; for example, moving from mobile to Wi-Fi
		// raises the core size from 2 to 4.
		communicator.setCorePoolSize(calculateCorePoolSize());
	}

	/**
	 * A device without that radio has no NetworkInfo for its type.
	 */
	private static boolean isConnected(NetworkInfo info) {
	    return info != null && info.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Returns 1 when offline or on any connection type other than mobile (2) or Wi-Fi (4).
	 */
	private int calculateCorePoolSize() {
	    int corePoolSize = 1;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
	    if (info != null && info.isConnected()) {
	        switch(info.getType()) {
	        case ConnectivityManager.TYPE_MOBILE:
	            corePoolSize = 2;
	            break;

	        case ConnectivityManager.TYPE_WIFI:
	            corePoolSize = 4;
	            break;
	        }
	    }

	    Log.v(LOG_TAG, "Communication pool size: " + corePoolSize);

	    return corePoolSize;
	}
}
