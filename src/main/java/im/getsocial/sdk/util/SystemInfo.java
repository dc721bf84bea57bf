/*
 * Adds a snapshot of device, OS, carrier and app facts to a JSON object the caller supplies, under
 * fixed keys, replacing any values already stored under those keys. An advertising identifier is
 * added only when one is available and ad-tracking limits are off.
 */
package im.getsocial.sdk.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import im.getsocial.sdk.gms.AdvertisingIdClient;
import im.getsocial.sdk.strings.Localisation;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfo {

    public static void mergeIntoJSONObject(Context context, JSONObject jsonObject) throws JSONException {
        jsonObject.put("device_model", getDeviceModel());
        jsonObject.put("device_language", Localisation.getDeviceLanguageCode());
        jsonObject.put("device_brand", getDeviceBrand());
        // Display metrics are read twice, once for each dimension, from the default display of the
        // context's window service.
        jsonObject.put("device_screen_width", getScreenDisplay(context).widthPixels);
        jsonObject.put("device_screen_height", getScreenDisplay(context).heightPixels);
        jsonObject.put("os_name", getOSName());
        jsonObject.put("os_version", getOSVersion());
        jsonObject.put("os_build_version", getOSBuildVersion());
        jsonObject.put("carrier", getCarrier(context));
        jsonObject.put("game_package_name", context.getPackageName());

        // When the info is null or tracking is limited, the idfa key is left untouched, so a value
        // already in the caller's object stays.
        final AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo();
        if (advertisingIdInfo != null) {
            if (!advertisingIdInfo.isLimitAdTrackingEnabled()) {
                jsonObject.put("idfa", advertisingIdInfo.getId());
            }
        }
    }

    private static String getDeviceModel() {
        return Build.MODEL;
    }

    private static String getDeviceBrand() {
        return Build.MANUFACTURER;
    }

    private static DisplayMetrics getScreenDisplay(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displaymetrics);

        return displaymetrics;
    }

    private static String getOSName() {
        return "Android";
    }

    private static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getOSBuildVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    private static String getCarrier(Context context) {
        // Falls back to the empty string when there is no telephony service or the operator name
        // is null, so the carrier key is always written with a non-null value.
        String carrier = "";
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            carrier = telManager.getNetworkOperatorName();
            if(carrier == null)
                carrier = "";
        }

        return carrier;
    }
}
