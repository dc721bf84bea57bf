/*
 * Holds three chat-service credentials read from the qb_ keys, each left null when its key is
 * absent.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSummary extends Resource {

	private String quickBloxAppId;
	private String quickBloxAppAuthKey;
	private String quickBloxAppSecret;

	/**
	 * True only when all three were present; one missing key, such as qb_app_secret, gives false,
	 * so callers can check this before using the getters.
	 */
	public boolean hasCredentials() {
		return quickBloxAppId != null
				&& quickBloxAppAuthKey != null
				&& quickBloxAppSecret != null;
	}

	public String getQuickBloxAppId() {
		return quickBloxAppId;
	}

	public String getQuickBloxAppAuthKey() {
		return quickBloxAppAuthKey;
	}

	public String getQuickBloxAppSecret() {
		return quickBloxAppSecret;
	}

	@Override
	protected void parse(final JSONObject json) throws JSONException {
		quickBloxAppId = json.optString("qb_app_id", null);
		quickBloxAppAuthKey = json.optString("qb_app_auth_key", null);
		quickBloxAppSecret = json.optString("qb_app_secret", null);
	}

}
