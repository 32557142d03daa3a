/*
 * Handles push SDK callbacks: the client id is saved under "cid" in SessionStore preferences,
 * transmitted payloads go to NotificationConnectionService, and a clicked notification opens
 * MainActivity at a resolved path; other callbacks do nothing.
 */
package com.cyvaria.app;

import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONObject;

public final class CyvariaPushIntentService extends GTIntentService {
	@Override
	public void onReceiveClientId(Context context, String clientId) {
		// apply() writes asynchronously and replaces any earlier id.
		SessionStore.prefs(context).edit().putString("cid", clientId).apply();
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage message) {
		NotificationConnectionService.receivePush(context, message.getPayload());
	}

	@Override
	public void onNotificationMessageArrived(Context context, GTNotificationMessage message) {
	}

	@Override
	public void onNotificationMessageClicked(Context context, GTNotificationMessage message) {
		String path = null;
		// A payload without "url", or one that is not valid JSON, leaves path null, so the
		// notification's own URL is used; for example, "{}" falls through to getUrl().
		try {
			path = new JSONObject(message.getPayload()).optString("url", null);
		} catch (Exception ignored) {
		}
		if (path == null) {
			path = message.getUrl();
		}
		// NEW_TASK is required when starting from a service context, and CLEAR_TOP with SINGLE_TOP
		// reuses a running MainActivity through onNewIntent.
		Intent open = new Intent(context, MainActivity.class)
				.putExtra("open_notifications", true)
				.putExtra("notification_path", SessionStore.notificationPath(context, path))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(open);
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage message) {
	}

	@Override
	public void onReceiveServicePid(Context context, int pid) {
	}
}
