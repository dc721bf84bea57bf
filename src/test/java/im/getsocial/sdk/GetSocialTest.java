/*
 * Exercises core SDK entry points. These are game authentication reported through an
 * OperationObserver, the activities view opening into the SDK's layer on the decor view, and the
 * rejection of a short key. They also cover the Cache keeping two bodies for one URL apart, and
 * EventQueue handing events to consumers that wait by class. Results set on other threads are
 * captured in one-element arrays and read back after TestSdk.await sees them.
 */
package im.getsocial.sdk;

import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.communication.Cache;
import im.getsocial.sdk.util.EventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GetSocialTest {

  @Test
  public void authenticatesTheGameAndOpensTheNewsfeed() {
    final GetSocial getSocial = TestSdk.start();
    // A one-element array lets the anonymous observer write the outcome; null means neither
    // callback has run yet.
    final String[] result = {null};
    getSocial.authenticateGame(TestSdk.KEY, new GetSocial.OperationObserver() {
      @Override
      public void onSuccess(String response) {
        result[0] = "success";
      }

      @Override
      public void onFailure() {
        result[0] = "failure";
      }
    });
    TestSdk.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return result[0] != null;
      }
    });
    assertEquals("success", result[0]);
    assertTrue(getSocial.isGameAuthenticated());

    final ViewGroup decor = (ViewGroup) TestSdk.decor();
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    TestSdk.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        for (int i = 0; i < decor.getChildCount(); i++) {
          View child = decor.getChildAt(i);
          // The view counts as open only when one of the SDK's layer views on the decor holds a
          // child, not when the layer merely exists.
          if (GetSocial.getController().isOurLayerView(child) && ((ViewGroup) child).getChildCount() > 0) {
            return true;
          }
        }
        return false;
      }
    });
  }

  @Test
  public void refusesAKeyThatIsNot40CharactersLong() {
    GetSocial getSocial = TestSdk.start();
    try {
      // KEY without its first character is 39 long, one short of the required 40.
      getSocial.authenticateGame(TestSdk.KEY.substring(1));
      fail("a 39-character key was accepted");
    } catch (IllegalArgumentException expected) {
      assertEquals("Your GetSocial key must be 40 characters long.", expected.getMessage());
    }
  }

  @Test
  public void cacheKeepsWritesForOneUrlWithDifferentBodiesApart() throws Exception {
    TestSdk.start();
    Cache cache = Cache.getInstance();
    // Reflection gives access to the private actions object so the test can hold its lock.
    Field actions = Cache.class.getDeclaredField("actions");
    actions.setAccessible(true);
    // Both writes are queued before the cache's worker looks at the queue.
    synchronized (actions.get(cache)) {
      cache.cache("http://example.com/a", "one", "1".getBytes());
      cache.cache("http://example.com/a", "two", "2".getBytes());
    }
    // Reads are keyed by URL and body together, so "one" still returns 1 even though the write for
    // "two" came later for the same URL.
    assertEquals("1", new String(cache.retrieve("http://example.com/a", "one")));
    assertEquals("2", new String(cache.retrieve("http://example.com/a", "two")));
  }

  @Test
  public void eventQueueGivesAnAddedEventToTheConsumerWaitingForItsClassTimedOrNot() throws Exception {
    // A and B are separate Event subclasses so consumers can wait on one class; their constructor
    // arguments just pass through to Event.
    class A extends EventQueue.Event { A() { super(1); } }
    class B extends EventQueue.Event { B() { super(2); } }
    final EventQueue queue = new EventQueue();
    final Object[] got = new Object[2];
    final Thread untimed = new Thread(() -> got[0] = queue.getEvent());
    final Thread timed = new Thread(() -> got[1] = queue.getEvent(B.class, 10000));
    untimed.start();
    timed.start();
    // Both threads must be blocked first: WAITING for the untimed getEvent, and TIMED_WAITING for
    // the one filtered on B with its 10000 ms limit.
    TestSdk.await(() -> untimed.getState() == Thread.State.WAITING && timed.getState() == Thread.State.TIMED_WAITING);
    A a = new A();
    queue.addEvent(a);
    untimed.join(2000);
    // The untimed consumer takes A, and the consumer waiting for B stays blocked.
    assertSame(a, got[0]);
    // Another timed consumer timing out leaves the first one waiting for its class.
    assertNull(queue.getEvent(A.class, 50));
    B b = new B();
    queue.addEvent(b);
    timed.join(2000);
    // B still reaches the first timed consumer, even though a second consumer timed out in
    // between.
    assertSame(b, got[1]);
  }
}
