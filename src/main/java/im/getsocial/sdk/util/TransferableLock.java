/*
 * Counts nested holds by one owner thread, guarded by this object's monitor; ownership can be
 * handed to another thread, and waiters wake on each unlock.
 */
package im.getsocial.sdk.util;

public class TransferableLock {

    private static final boolean LOG = false;
    private static final String LOG_TAG = TransferableLock.class.getSimpleName();

    private static final String WAIT = "WAIT      ";
    private static final String ACQUIRE = "ACQUIRE   ";
    private static final String INCREMENT = "INCREMENT ";
    private static final String TRANSFER = "TRANSFER  ";
    private static final String DECREMENT = "DECREMENT ";
    private static final String RELEASE = "RELEASE   ";

    private Thread lockOwner;
    private int count;

    // Reentrant for the owning thread; other threads wait until the count drops to zero.
    public synchronized void lock(String logContext) {
        // Loop, not if: after notifyAll several waiters wake, and each must recheck.
        while (lockOwner != Thread.currentThread() && count != 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Interruption ends the wait with an unchecked exception, leaving count untouched.
                throw new RuntimeException(e);
            }
        }

        count++;

        if (lockOwner != Thread.currentThread()) {
            lockOwner = Thread.currentThread();
        }

    }

    public synchronized void transfer(Thread thread) {
        // The new owner can re-enter without waiting while count stays above zero.
        lockOwner = thread;
    }

    public synchronized void unlock(String logContext) {
        count--;
        if (count == 0) {
            lockOwner = null;
        }
        // Wakes every waiter so each rechecks count.
        notifyAll();
    }

}
