/*
 * A blocking queue that lets consumer threads wait for the oldest event of a given class.
 * Producers append under the list's monitor and wake all waiters. Each consumer scans from the
 * head and removes the first instance of the class it asked for, so events of other classes stay
 * queued for other consumers.
 */
package im.getsocial.sdk.util;

import java.util.Iterator;
import java.util.LinkedList;

public class EventQueue {
    /**
     * Also serves as the lock and wait/notify monitor for every method.
     */
    private LinkedList<Event> events = new LinkedList<Event>();

    public void addEvent(Event event) {
        synchronized (events) {
            events.add(event);
            // Every waiter, timed or not, is woken and rescans for its own class.
            events.notifyAll();
        }
    }

    public Event getEvent() {
        return getEvent(Event.class);
    }

    public Event getEvent(int timeout) {
        return getEvent(Event.class, timeout);
    }

    public Event getEvent(Class<? extends Event> eventClass) {
        // A timeout of zero means waiting with no limit.
        return getEvent(eventClass, 0);
    }

    public Event getEvent(Class<? extends Event> eventClass, int timeout) {
        // A negative timeout puts end in the past, so after one scan the timed branch returns null
        // at once.
        long end = System.currentTimeMillis() + timeout;
        synchronized (events) {
            while (true) {
                for (Iterator<Event> iterator = events.iterator(); iterator.hasNext(); ) {
                    Event event = iterator.next();
                    // isInstance also matches subclasses, so asking for Event.class takes
                    // whichever event is oldest.
                    if (eventClass.isInstance(event)) {
                        iterator.remove();
                        return event;
                    }
                }

                try {
                    if (timeout == 0) {
                        events.wait();
                    } else {
                        // Each wake-up rescans; null once the whole timeout has passed unmatched.
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) {
                            return null;
                        }
                        events.wait(left);
                    }
                } catch (InterruptedException iex) {
                    // Loop and rescan the queue.
                }
            }
        }
    }

    public static class Event {
        public int type;
        public Object[] objects;

        public Event(int type, Object... objects) {
            this.type = type;
            this.objects = objects;
        }

        /**
         * Example: new Event(3, "a", 5) prints as [Event, type: 3, a, 5], and a subclass shows its
         * own simple name.
         */
        public String toString() {
            StringBuilder retval = new StringBuilder();

            retval.append('[');
            retval.append(this.getClass().getSimpleName());
            retval.append(", type: ");
            retval.append(this.type);
            for (int i = 0; i < objects.length; i++) {
                retval.append(", ");
                retval.append(objects[i]);
            }
            retval.append(']');

            return retval.toString();
        }
    }
}
