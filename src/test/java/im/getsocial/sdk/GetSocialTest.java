package im.getsocial.sdk;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GetSocialTest {

  @Test
  public void authenticatesTheGameAndOpensTheNewsfeed() {
    final GetSocial getSocial = TestSdk.start();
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
      getSocial.authenticateGame(TestSdk.KEY.substring(1));
      fail("a 39-character key was accepted");
    } catch (IllegalArgumentException expected) {
      assertEquals("Your GetSocial key must be 40 characters long.", expected.getMessage());
    }
  }
}
