/*
 * Packs an auth plugin's identity result into a string map under the four KEY_ constants. The
 * expiration value is stored as its decimal string, so 1700000000 becomes "1700000000".
 */
package im.getsocial.sdk.plugins.utils;

import java.util.HashMap;
import java.util.Map;

public final class AuthPluginUtils {

    /**
     * These keys are public and not final, so createMap uses whatever values they hold when it
     * runs.
     */
    public static String KEY_USER_ID = "user_id";
    public static String KEY_ACCESS_TOKEN = "token";
    public static String KEY_EXTERNAL_USER_ID = "external_user_id";
    public static String KEY_TOKEN_EXPIRATION_DATE = "token_expiration_date";

    public static Map<String, String> createMap(String userId, String token, String externalUserId, long expirationDate) {
        Map<String, String> map = new HashMap<>(4);

        map.put(KEY_USER_ID, userId);
        map.put(KEY_ACCESS_TOKEN, token);
        map.put(KEY_EXTERNAL_USER_ID, externalUserId);
        map.put(KEY_TOKEN_EXPIRATION_DATE, String.valueOf(expirationDate));

        return map;
    }
}
