/*
 * Hooks the GetSocial Unity bridge into the standard Unity player activity's lifecycle by
 * forwarding each event to UnitySDK. The bridge is notified after the base class on create, resume
 * and new intent, but before it on pause.
 */
package im.getsocial.sdk.unity;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class GetSocialUnityActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnitySDK.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        UnitySDK.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnitySDK.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UnitySDK.onNewIntent(intent);
    }
}
